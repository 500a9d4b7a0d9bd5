/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: the time of
 * one rendered frame.
 */
package com.google.ar.sceneform;

public class FrameTime {
    private final float deltaSeconds;

    FrameTime(float deltaSeconds) {
        this.deltaSeconds = deltaSeconds;
    }

    public float getDeltaSeconds() {
        return deltaSeconds;
    }
}
