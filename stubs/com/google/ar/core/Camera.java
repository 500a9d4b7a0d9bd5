/*
 * Stand-in for ARCore (com.google.ar.core), a device service that cannot be had here: the device
 * camera, which tracks from the first frame on.
 */
package com.google.ar.core;

public class Camera {
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public Pose getPose() {
        return new Pose(new float[]{0, 0, 0}, new float[]{0, 0, 0, 1});
    }
}
