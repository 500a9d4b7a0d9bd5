/*
 * Turns touch events on the 3D view into moves of the renderer's Camera and asks for a redraw
 * after every event. lastX and lastY hold the dragging finger's last position, and pinch holds the
 * last distance between the first two pointers. Both are updated after each move, so each event
 * applies only the change since the one before.
 */
package com.lanrara.vsight.fileviewerapp.firebase.touch;

import android.view.MotionEvent;

import com.lanrara.vsight.fileviewerapp.firebase.ModelRenderer;
import com.lanrara.vsight.fileviewerapp.view.ModelView;

/**
 * Touch on the 3D viewer: one finger dragged turns the camera around the model, two fingers
 * pinched apart or together zoom in or out.
 */
public class TouchController {
    /**
     * At 0.005 radians per pixel, a 200-pixel drag turns the camera 1 radian.
     */
    private static final float RADIANS_PER_PIXEL = 0.005f;
    /**
     * Spreading the fingers 100 pixels further apart moves the camera 1 unit closer; pinching
     * together moves it away.
     */
    private static final float ZOOM_PER_PIXEL = 0.01f;
    private final ModelView modelView;
    private final ModelRenderer renderer;
    private float lastX, lastY, pinch;

    public TouchController(ModelView modelView, ModelRenderer renderer) {
        this.modelView = modelView;
        this.renderer = renderer;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinch = spread(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float spread = spread(event);
                    renderer.getCamera().zoom((spread - pinch) * ZOOM_PER_PIXEL);
                    pinch = spread;
                } else {
                    // A vertical drag changes the polar angle and a horizontal drag the azimuth,
                    // both negated: moving 100 pixels right gives azimuth -0.5.
                    renderer.getCamera().rotate(-(event.getY() - lastY) * RADIANS_PER_PIXEL, -(event.getX() - lastX) * RADIANS_PER_PIXEL);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the drag resumes from the finger that stays, so
                // the next one-finger move does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        // A redraw is requested for every event, including events that changed nothing.
        modelView.requestRender();
        return true;
    }

    private static float spread(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
