/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: a point or
 * direction in metres.
 */
package com.google.ar.sceneform.math;

public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
