/*
 * Builds a single-choice dialog with one row per camera, labelled front or back, and checks the
 * camera id it was created with. Each tap on a row goes into cameraId, and OK hands the last
 * choice to the listener; cancel reports nothing.
 */
package com.lanrara.vsight.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vsight.mobildoctor.R;

/**
 * Lists the device's cameras (front or back) and reports the one the user picks.
 */
public class CameraSelectorDialog extends DialogFragment {

    private Listener listener;
    private int cameraId;

    public interface Listener {
        void onCameraSelected(int cameraId);
    }

    public static CameraSelectorDialog newInstance(Listener listener, int cameraId) {
        CameraSelectorDialog dialog = new CameraSelectorDialog();
        dialog.listener = listener;
        dialog.cameraId = cameraId;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listener and cameraId are set only by newInstance and are not saved in a bundle, so the
        // retained instance is what keeps them across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int count = Camera.getNumberOfCameras();
        String[] cameras = new String[count];
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            // The row index is the camera id, so the checked row maps straight back to the id that
            // Camera uses.
            cameras[i] = getString(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? R.string.camera_front : R.string.camera_back);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_camera)
                .setSingleChoiceItems(cameras, cameraId, (dialog, which) -> cameraId = which)
                .setPositiveButton(R.string.ok_button, (dialog, which) -> {
                    // A starting cameraId of -1 checks no row, so OK without a choice reports
                    // nothing.
                    if (listener != null && cameraId >= 0) {
                        listener.onCameraSelected(cameraId);
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .create();
    }
}
