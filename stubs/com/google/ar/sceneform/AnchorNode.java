/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: a node held
 * at an anchor.
 */
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;

public class AnchorNode extends Node {
    private final Anchor anchor;

    public AnchorNode(Anchor anchor) {
        this.anchor = anchor;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    @Override
    Vector3Holder worldOrigin() {
        return new Vector3Holder(anchor.getPose().tx(), anchor.getPose().ty(), anchor.getPose().tz());
    }
}
