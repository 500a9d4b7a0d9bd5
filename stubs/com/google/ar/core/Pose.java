/*
 * Stand-in for ARCore (com.google.ar.core), a device service that cannot be had here: a position
 * and rotation in the world.
 */
package com.google.ar.core;

public class Pose {
    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation;
        this.rotation = rotation;
    }

    public static Pose makeRotation(float x, float y, float z, float w) {
        return new Pose(new float[]{0, 0, 0}, new float[]{x, y, z, w});
    }

    public float tx() {
        return translation[0];
    }

    public float ty() {
        return translation[1];
    }

    public float tz() {
        return translation[2];
    }
}
