/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: a placed
 * object in the scene, with an optional renderable.
 */
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    private NodeParent parent;
    private Renderable renderable;
    private boolean enabled = true;
    private final Vector3 localPosition = new Vector3();

    public void setParent(NodeParent newParent) {
        if (parent != null) {
            parent.children.remove(this);
        }
        parent = newParent;
        if (newParent != null) {
            newParent.children.add(this);
        }
    }

    public NodeParent getParent() {
        return parent;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only translations are added up the parents here; Sceneform also applies each node's rotation
     * and scale.
     */
    public Vector3 getWorldPosition() {
        Vector3Holder origin = worldOrigin();
        return new Vector3(origin.x, origin.y, origin.z);
    }

    public void setWorldPosition(Vector3 position) {
        Vector3Holder base = parent == null ? new Vector3Holder(0, 0, 0) : parent.worldOrigin();
        localPosition.x = position.x - base.x;
        localPosition.y = position.y - base.y;
        localPosition.z = position.z - base.z;
    }

    @Override
    Vector3Holder worldOrigin() {
        Vector3Holder base = parent == null ? new Vector3Holder(0, 0, 0) : parent.worldOrigin();
        return new Vector3Holder(base.x + localPosition.x, base.y + localPosition.y, base.z + localPosition.z);
    }
}
