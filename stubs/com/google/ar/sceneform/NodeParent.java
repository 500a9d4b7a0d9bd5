/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: anything
 * that holds nodes.
 */
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public class NodeParent {
    final List<Node> children = new ArrayList<>();

    public List<Node> getChildren() {
        return children;
    }

    Vector3Holder worldOrigin() {
        return new Vector3Holder(0, 0, 0);
    }

    static class Vector3Holder {
        final float x, y, z;

        Vector3Holder(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
