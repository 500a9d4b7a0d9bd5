/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: the scene
 * graph; it tells its listeners of each frame and of each touch.
 */
package com.google.ar.sceneform;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class Scene extends NodeParent {
    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    public interface OnPeekTouchListener {
        void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    private final List<OnUpdateListener> updateListeners = new ArrayList<>();
    private final List<OnPeekTouchListener> touchListeners = new ArrayList<>();

    public void addOnUpdateListener(OnUpdateListener listener) {
        updateListeners.add(listener);
    }

    public void addOnPeekTouchListener(OnPeekTouchListener listener) {
        touchListeners.add(listener);
    }

    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener listener : new ArrayList<>(updateListeners)) {
            listener.onUpdate(frameTime);
        }
    }

    void dispatchTouch(MotionEvent event) {
        for (OnPeekTouchListener listener : new ArrayList<>(touchListeners)) {
            listener.onPeekTouch(new HitTestResult(), event);
        }
    }
}
