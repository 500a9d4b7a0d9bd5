/*
 * Stand-in for ARCore (com.google.ar.core), a device service that cannot be had here: a fixed
 * point in the world.
 */
package com.google.ar.core;

public class Anchor {
    private final Pose pose;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }
}
