/*
 * Downloads each FileResponse in turn on a background thread into one folder under the cache
 * directory. It keeps the first file whose extension marks it as a model and passes that path to
 * onPostExecute. Any failed download stops the loop and yields null. For AR, the result goes to
 * the listener even when it is null; otherwise a found model opens in the viewer and a missing one
 * shows an error toast.
 */
package com.lanrara.vsight.remoteapp.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanrara.vsight.remoteapp.model.AsyncResponse;
import com.lanrara.vsight.remoteapp.model.FileResponse;
import com.vsight.mobildoctor.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads the files of a shared 3D object into one folder. For AR, the model file (.gltf or
 * .glb) goes to the listener as (local path, line id); otherwise the model (.obj, .dae or .stl)
 * opens in the model viewer, following the collaboration at execute's second argument.
 */
public class FileDownloadTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final ArrayList<FileResponse> files;
    private final boolean forAr;
    private final String lineId;
    private final String objectType;
    private String firebasePath;
    /**
     * Must be set before execute when forAr is true, because onPostExecute then calls it
     * unconditionally.
     */
    public AsyncResponse listener;

    public FileDownloadTask(Context context, ArrayList<FileResponse> files, boolean forAr) {
        this(context, files, forAr, null, null);
    }

    public FileDownloadTask(Context context, ArrayList<FileResponse> files, boolean forAr, String lineId, String objectType) {
        this.context = context;
        this.files = files;
        this.forAr = forAr;
        this.lineId = lineId;
        this.objectType = objectType;
    }

    @Override
    protected String doInBackground(String... params) {
        // The collaboration path is optional and is null when execute gets only the first
        // argument.
        firebasePath = params.length > 1 ? params[1] : null;
        // Without an objectType, the current time in milliseconds names a fresh folder, so each
        // run gets its own.
        File folder = new File(context.getCacheDir(), "objects/" + (objectType != null ? objectType : System.currentTimeMillis()));
        String model = null;
        // A null list counts as empty, so the result is null.
        for (FileResponse file : files == null ? new ArrayList<FileResponse>() : files) {
            String path = DownloadTask.download(file.getUrl(), new File(folder, file.getName()));
            if (path == null) {
                // The first failed file abandons the rest, and files already saved stay in the
                // folder.
                return null;
            }
            // Lower-casing lets names such as "Scene.GLB" match.
            String name = path.toLowerCase();
            boolean isModel = forAr ? name.endsWith(".gltf") || name.endsWith(".glb")
                    : name.endsWith(".obj") || name.endsWith(".dae") || name.endsWith(".stl");
            // The first match wins. For files scene.gltf, scene.bin and extra.glb, the model is
            // scene.gltf.
            if (isModel && model == null) {
                model = path;
            }
        }
        return model;
    }

    @Override
    protected void onPostExecute(String model) {
        if (forAr) {
            // Also called with a null model, so the listener has to handle a failed or model-less
            // download.
            listener.processFinish(model, lineId);
        } else if (model != null) {
            DownloadTask.openInViewer(context, model, firebasePath);
        } else {
            Toast.makeText(context, R.string.download_error, Toast.LENGTH_LONG).show();
        }
    }
}
