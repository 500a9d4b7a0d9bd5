/*
 * Loads the viewer's model file into one flat float array: x, y and z per corner, three corners
 * per triangle. load shows progress and calls read on a background thread. On the UI thread it
 * then dismisses the progress and either requests a render, sets loaded and calls onSuccess, or
 * calls onError. setListener must come before load. read picks a parser by file extension. Any
 * exception, or a model with no triangles, counts as an error.
 */
package com.lanrara.vsight.fileviewerapp.firebase.loader;

import com.lanrara.vsight.fileviewerapp.common.PageRenderListener;
import com.lanrara.vsight.fileviewerapp.view.ModelActivity;
import com.lanrara.vsight.fileviewerapp.xml.XmlNode;
import com.lanrara.vsight.fileviewerapp.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the viewer's model file off the UI thread into triangles for the renderer: COLLADA
 * (.dae), OBJ, and STL in its text or binary form. The listener hears the result on the UI
 * thread.
 */
public class ModelLoader {
    /**
     * Set on the UI thread after a successful load and not reset anywhere here.
     */
    public boolean loaded = false;
    private final ModelActivity activity;
    private PageRenderListener listener;

    public ModelLoader(ModelActivity activity) {
        this.activity = activity;
    }

    public void setListener(PageRenderListener listener) {
        this.listener = listener;
    }

    public void load() {
        ModelActivity.showProgress();
        new Thread(() -> {
            float[] triangles;
            try {
                triangles = read(activity.getModelFile());
            } catch (Exception e) {
                triangles = null;
            }
            final float[] model = triangles;
            activity.runOnUiThread(() -> {
                ModelActivity.dismissProgress();
                if (model == null) {
                    listener.onError();
                } else {
                    activity.getModelView().requestRender();
                    loaded = true;
                    listener.onSuccess();
                }
            });
        }, "ModelLoader").start();
    }

    static float[] read(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String name = file.getName().toLowerCase();
        List<Float> triangles;
        // The extension alone picks the format; any name that ends in neither .dae nor .stl is
        // read as OBJ text.
        if (name.endsWith(".dae")) {
            triangles = readCollada(bytes);
        } else if (name.endsWith(".stl")) {
            triangles = readStl(bytes);
        } else {
            triangles = readObj(new String(bytes, StandardCharsets.UTF_8));
        }
        // An empty result is turned into an IOException, so load reports an error instead of
        // drawing nothing.
        if (triangles.isEmpty()) {
            throw new IOException("No triangles in " + file.getName());
        }
        float[] out = new float[triangles.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = triangles.get(i);
        }
        return out;
    }

    /** Faces are fans of vertex indices, 1-based or negative from the end ("f 1/1/1 2/2/2 3/3/3"). */
    private static List<Float> readObj(String text) {
        List<float[]> vertices = new ArrayList<>();
        List<Float> triangles = new ArrayList<>();
        // Lines are split on \n only; a trailing \r from CRLF files is removed by the trim below.
        for (String line : text.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            // Only the first three numbers of a v line are kept; other records such as vn, vt and
            // comments are skipped.
            if (parts[0].equals("v")) {
                vertices.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
            } else if (parts[0].equals("f")) {
                // A face with n corners becomes n-2 triangles fanned from its first corner: f 1 2
                // 3 4 gives (1,2,3) and (1,3,4).
                for (int i = 2; i + 1 < parts.length; i++) {
                    for (String corner : new String[]{parts[1], parts[i], parts[i + 1]}) {
                        // Only the position index before the first slash is used. A negative index
                        // counts back from the vertices read so far: -1 with 8 vertices resolves
                        // to list index 8 - 1 = 7.
                        int index = Integer.parseInt(corner.split("/")[0]);
                        addVertex(triangles, vertices.get(index > 0 ? index - 1 : vertices.size() + index));
                    }
                }
            }
        }
        return triangles;
    }

    /** Binary STL is an 80-byte header, a triangle count and 50 bytes per triangle; text STL lists "vertex x y z". */
    private static List<Float> readStl(byte[] bytes) {
        List<Float> triangles = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The binary form is recognised by size alone: exactly 84 + 50 × count bytes, so a
        // 2-triangle file must be 184 bytes. Any other length is parsed as text.
        if (bytes.length >= 84 && 84 + 50L * buffer.getInt(80) == bytes.length) {
            for (int t = 0; t < buffer.getInt(80); t++) {
                for (int v = 0; v < 9; v++) {
                    // Each 50-byte record begins with a 12-byte normal, which is skipped, then
                    // nine corner floats; the last 2 bytes are not read.
                    triangles.add(buffer.getFloat(84 + t * 50 + 12 + v * 4));
                }
            }
            return triangles;
        }
        for (String line : new String(bytes, StandardCharsets.US_ASCII).split("\n")) {
            String[] parts = line.trim().split("\\s+");
            // In the text form only vertex lines matter; normals and loop markers are passed over.
            if (parts[0].equals("vertex")) {
                addVertex(triangles, new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
            }
        }
        return triangles;
    }

    /** Each mesh's triangles index the positions that its vertices element names. */
    private static List<Float> readCollada(byte[] bytes) throws IOException {
        XmlNode collada = XmlParser.parse(new ByteArrayInputStream(bytes));
        if (collada == null) {
            throw new IOException("Not a COLLADA document");
        }
        List<Float> triangles = new ArrayList<>();
        XmlNode library = collada.getChild("library_geometries");
        if (library == null) {
            return triangles;
        }
        for (XmlNode geometry : library.getChildren("geometry")) {
            XmlNode mesh = geometry.getChild("mesh");
            XmlNode vertices = mesh.getChild("vertices");
            // The source attribute is a reference whose first character is dropped to get the id
            // of the positions source.
            String positionsId = vertices.findChild("input", "semantic", "POSITION").getAttribute("source").substring(1);
            float[] positions = floats(mesh.findChild("source", "id", positionsId).getChild("float_array").getText());
            for (XmlNode primitives : mesh.getChildren("triangles")) {
                int stride = 0;
                int offset = 0;
                for (XmlNode input : primitives.getChildren("input")) {
                    int inputOffset = Integer.parseInt(input.getAttribute("offset"));
                    // Indices in p are interleaved, one per input for each corner, so stride is
                    // the highest offset plus one. Inputs at offsets 0, 1 and 2 give stride 3, and
                    // the VERTEX index is every third value starting at its own offset.
                    stride = Math.max(stride, inputOffset + 1);
                    if ("VERTEX".equals(input.getAttribute("semantic"))) {
                        offset = inputOffset;
                    }
                }
                float[] indices = floats(primitives.getChild("p").getText());
                for (int i = offset; i < indices.length; i += stride) {
                    // Each position takes three floats in float_array, so index 4 reads
                    // positions[12] to positions[14].
                    int index = (int) indices[i] * 3;
                    addVertex(triangles, new float[]{positions[index], positions[index + 1], positions[index + 2]});
                }
            }
        }
        return triangles;
    }

    /**
     * Splits on runs of whitespace after trimming, and any non-number part throws
     * NumberFormatException, which load reports as an error.
     */
    private static float[] floats(String text) {
        String[] parts = text.trim().split("\\s+");
        float[] out = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Float.parseFloat(parts[i]);
        }
        return out;
    }

    private static void addVertex(List<Float> triangles, float[] vertex) {
        triangles.add(vertex[0]);
        triangles.add(vertex[1]);
        triangles.add(vertex[2]);
    }
}
