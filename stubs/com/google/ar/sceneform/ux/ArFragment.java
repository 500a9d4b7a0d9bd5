/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: the AR
 * fragment. It shows an ArSceneView; a touch that goes down and up at about the same place and
 * hits a plane is a tap on that plane.
 */
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.sceneform.ArSceneView;

import java.util.List;

public class ArFragment extends Fragment {
    public interface OnTapArPlaneListener {
        void onTapPlane(HitResult hitResult, Plane plane, MotionEvent motionEvent);
    }

    private final TransformationSystem transformationSystem = new TransformationSystem();
    private final PlaneDiscoveryController planeDiscoveryController = new PlaneDiscoveryController();
    private ArSceneView arSceneView;
    private OnTapArPlaneListener onTapArPlaneListener;
    private float downX, downY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        arSceneView = new ArSceneView(getContext());
        // Down and up within 20 pixels is a tap here, even over a node, which Sceneform skips.
        arSceneView.getScene().addOnPeekTouchListener((hit, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP && onTapArPlaneListener != null
                    && Math.abs(event.getX() - downX) < 20 && Math.abs(event.getY() - downY) < 20) {
                List<HitResult> hits = arSceneView.getArFrame().hitTest(event);
                // Takes the first hit as is; Sceneform takes the first one on a plane containing
                // the hit pose.
                if (!hits.isEmpty()) {
                    onTapArPlaneListener.onTapPlane(hits.get(0), (Plane) hits.get(0).getTrackable(), event);
                }
            }
        });
        return arSceneView;
    }

    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public void setOnTapArPlaneListener(OnTapArPlaneListener listener) {
        this.onTapArPlaneListener = listener;
    }

    public PlaneDiscoveryController getPlaneDiscoveryController() {
        return planeDiscoveryController;
    }

    public TransformationSystem getTransformationSystem() {
        return transformationSystem;
    }
}
