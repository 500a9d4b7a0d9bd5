/*
 * Stand-in for ARCore (com.google.ar.core), a device service that cannot be had here: one camera
 * frame. The floor is a horizontal plane 1 m below the camera that fills the view: a point on
 * the view hits it, a point outside does not.
 */
package com.google.ar.core;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class Frame {
    private static final Plane FLOOR = new Plane(Plane.Type.HORIZONTAL_UPWARD_FACING);
    private final Camera camera = new Camera();
    private final int width;
    private final int height;

    public Frame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Camera getCamera() {
        return camera;
    }

    public List<HitResult> hitTest(MotionEvent event) {
        return hitTest(event.getX(), event.getY());
    }

    public List<HitResult> hitTest(float x, float y) {
        List<HitResult> hits = new ArrayList<>();
        if (x >= 0 && y >= 0 && x < width && y < height) {
            float worldX = (x / width - 0.5f) * 2f;
            float worldZ = -1f - (1f - y / height) * 3f;
            hits.add(new HitResult(new Pose(new float[]{worldX, -1f, worldZ}, new float[]{0, 0, 0, 1}), FLOOR));
        }
        return hits;
    }
}
