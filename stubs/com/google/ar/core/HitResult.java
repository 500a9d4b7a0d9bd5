/*
 * Stand-in for ARCore (com.google.ar.core), a device service that cannot be had here: where a
 * screen point meets a surface.
 */
package com.google.ar.core;

public class HitResult {
    private final Pose pose;
    private final Plane plane;

    HitResult(Pose pose, Plane plane) {
        this.pose = pose;
        this.plane = plane;
    }

    public Anchor createAnchor() {
        return new Anchor(pose);
    }

    public Trackable getTrackable() {
        return plane;
    }
}
