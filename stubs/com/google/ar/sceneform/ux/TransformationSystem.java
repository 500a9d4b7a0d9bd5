/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: keeps the
 * selected node.
 */
package com.google.ar.sceneform.ux;

public class TransformationSystem {
    private TransformableNode selected;

    void select(TransformableNode node) {
        selected = node;
    }

    public TransformableNode getSelectedNode() {
        return selected;
    }
}
