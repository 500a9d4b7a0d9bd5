package com.lanrara.vsight.update.drawing;

import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Material;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.rendering.ShapeFactory;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.ar.sceneform.ux.TransformableNode;

import java.util.ArrayList;
import java.util.List;

/**
 * What one AR drawing shows in the scene: a freehand line (a dot of the line's colour at each
 * point), an arrow model, or a downloaded object that shows a loading view until its model or the
 * failure view replaces it. Arrows and objects can be moved by the user.
 */
public class LineStroke {
    private static final List<TransformableNode> MOVABLE = new ArrayList<>();

    private final AnchorNode anchorNode;
    private final Material material;
    private TransformableNode node;
    private float radius = 0.01f;

    /** An arrow model of the given colour and weight. */
    public LineStroke(AnchorNode anchorNode, ModelRenderable model, ArFragment arFragment, String weight, Material material) {
        this(anchorNode, material);
        setWeight(weight);
        model.setMaterial(material);
        placeNode(model, arFragment);
    }

    /** A freehand line that starts at the anchor. */
    public LineStroke(AnchorNode anchorNode, Material material) {
        this.anchorNode = anchorNode;
        this.material = material;
    }

    /** A downloaded object, shown as the loading view for now. */
    public LineStroke(AnchorNode anchorNode, ViewRenderable loadingView, ArFragment arFragment) {
        this(anchorNode, (Material) null);
        placeNode(loadingView, arFragment);
    }

    private void placeNode(com.google.ar.sceneform.rendering.Renderable renderable, ArFragment arFragment) {
        node = new TransformableNode(arFragment.getTransformationSystem());
        node.setParent(anchorNode);
        node.setRenderable(renderable);
        MOVABLE.add(node);
    }

    /** True while the user drags an arrow or object, so no line is drawn meanwhile. */
    public static boolean isTransforming() {
        for (TransformableNode movable : MOVABLE) {
            if (movable.getTranslationController().isTransforming()) {
                return true;
            }
        }
        return false;
    }

    /** "thin", "normal" or "thick". */
    public void setWeight(String weight) {
        radius = "thin".equals(weight) ? 0.005f : "thick".equals(weight) ? 0.02f : 0.01f;
    }

    public void addPoint(Vector3 point) {
        Node dot = new Node();
        dot.setParent(anchorNode);
        dot.setWorldPosition(point);
        dot.setRenderable(ShapeFactory.makeSphere(radius, new Vector3(), material));
    }

    public TransformableNode getNode() {
        return node;
    }

    public void setModel(ModelRenderable model) {
        node.setRenderable(model);
    }

    public void showFailure(ViewRenderable failureView) {
        node.setRenderable(failureView);
    }

    public void show() {
        anchorNode.setEnabled(true);
    }

    public void hide() {
        anchorNode.setEnabled(false);
    }

    public void remove() {
        anchorNode.setParent(null);
        MOVABLE.remove(node);
    }
}
