/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: the camera
 * view. While attached it makes a new frame about 30 times a second and passes touches to the
 * scene.
 */
package com.google.ar.sceneform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.sceneform.rendering.PlaneRenderer;

public class ArSceneView extends SurfaceView {
    private final Handler frameHandler = new Handler(Looper.getMainLooper());
    /**
     * The view makes its own session here; in Sceneform getSession gives null until the app passes
     * one to setupSession.
     */
    private final Session session = new Session();
    private final Scene scene = new Scene();
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private Frame frame;
    private boolean running;

    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                frame = new Frame(getWidth(), getHeight());
                // A fixed 0.033 s is passed here, rather than the measured time since the last
                // frame that Sceneform gives.
                scene.dispatchUpdate(new FrameTime(0.033f));
                frameHandler.postDelayed(this, 33);
            }
        }
    };

    public ArSceneView(Context context) {
        super(context);
    }

    public Frame getArFrame() {
        return frame;
    }

    public Session getSession() {
        return session;
    }

    public Scene getScene() {
        return scene;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        frameHandler.post(frameTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        frameHandler.removeCallbacks(frameTick);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (frame != null) {
            scene.dispatchTouch(event);
        }
        return true;
    }
}
