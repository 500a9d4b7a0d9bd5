/*
 * Feeds a video publisher with NV21 frames from the legacy android.hardware.Camera API.
 * startCapture opens the camera at cameraIndex, applies the size and rate fixed in the
 * constructor, and sends each preview buffer to onFrame. onFrame records the buffer in the static
 * lastFrame, frameWidth and frameHeight, then passes it on through provideByteArrayFrame.
 * stopCapture undoes the start, and pause, destroy and camera swaps reuse the same stop and start
 * pair. The zoom and torch calls act on the open camera and do nothing when no camera is open.
 */
package com.lanrara.vsight.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;

import java.io.IOException;
import java.util.List;

/**
 * Captures NV21 preview frames from the device camera for a publisher. It keeps the last frame
 * for snapshots and drives the camera's zoom and torch for the remote side.
 */
public class CameraCapturer extends BaseVideoCapturer implements BaseVideoCapturer.CaptureSwitch {
    /** The app's zoom levels (0 to 3) span the camera's zoom range. */
    private static final int ZOOM_LEVELS = 3;
    /**
     * Static, so it holds the latest frame of whichever capturer delivered last; getLastFrame
     * returns this same array reference.
     */
    private static byte[] lastFrame;
    /**
     * Both are updated on every frame from the preview size the open camera reports, so a reader
     * of lastFrame can tell its dimensions.
     */
    public static int frameWidth;
    public static int frameHeight;

    private final int width;
    private final int height;
    private final int fps;
    /**
     * A texture that no view shows; the preview needs a target before it starts, and frames are
     * taken from the callback instead.
     */
    private final SurfaceTexture previewTexture = new SurfaceTexture(0);
    private Camera camera;
    private int cameraIndex = 0;
    private boolean capturing;

    public CameraCapturer(Context context, Publisher.CameraCaptureResolution resolution, Publisher.CameraCaptureFrameRate frameRate) {
        // HIGH maps to 1280x720, MEDIUM to 640x480 and any other value to 352x288; height repeats
        // the same three-way choice.
        width = resolution == Publisher.CameraCaptureResolution.HIGH ? 1280 : resolution == Publisher.CameraCaptureResolution.MEDIUM ? 640 : 352;
        height = resolution == Publisher.CameraCaptureResolution.HIGH ? 720 : resolution == Publisher.CameraCaptureResolution.MEDIUM ? 480 : 288;
        // FPS_1, FPS_7 and FPS_15 map to their numbers; every other value, FPS_30 included, gives
        // 30.
        fps = frameRate == Publisher.CameraCaptureFrameRate.FPS_1 ? 1 : frameRate == Publisher.CameraCaptureFrameRate.FPS_7 ? 7
                : frameRate == Publisher.CameraCaptureFrameRate.FPS_15 ? 15 : 30;
    }

    /** The last preview frame, or null before the first one. */
    public static byte[] getLastFrame() {
        return lastFrame;
    }

    @Override
    public void init() {
    }

    @Override
    public synchronized int startCapture() {
        // A second start while capturing, or a device with no cameras, returns -1 without touching
        // the camera.
        if (capturing || Camera.getNumberOfCameras() == 0) {
            return -1;
        }
        try {
            // Camera.open and setParameters throw RuntimeException when the camera is busy or a
            // setting is refused, so those failures end in the catch and capturing stays false.
            camera = Camera.open(cameraIndex);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewFrameRate(fps);
            camera.setParameters(parameters);
            camera.setPreviewTexture(previewTexture);
            camera.setPreviewCallback((data, cam) -> onFrame(data));
            camera.startPreview();
            capturing = true;
            return 0;
        } catch (IOException | RuntimeException e) {
            Log.e("CameraCapturer", "camera could not start: " + e.getMessage());
            return -1;
        }
    }

    private void onFrame(byte[] data) {
        // The size comes from the open camera, not from the requested width and height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        lastFrame = data;
        // Rotation is 0, and the frame is mirrored only when cameraIndex is 1.
        provideByteArrayFrame(data, NV21, size.width, size.height, 0, cameraIndex == 1);
    }

    @Override
    public synchronized int stopCapture() {
        if (camera != null) {
            // The callback is cleared before the camera is released and nulled, because onFrame
            // dereferences camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        capturing = false;
        return 0;
    }

    @Override
    public void destroy() {
        stopCapture();
    }

    @Override
    public boolean isCaptureStarted() {
        return capturing;
    }

    @Override
    public CaptureSettings getCaptureSettings() {
        CaptureSettings settings = new CaptureSettings();
        settings.width = width;
        settings.height = height;
        settings.fps = fps;
        settings.format = NV21;
        return settings;
    }

    @Override
    public void onPause() {
        stopCapture();
    }

    @Override
    public void onResume() {
        startCapture();
    }

    @Override
    public int getCameraIndex() {
        return cameraIndex;
    }

    @Override
    public void swapCamera(int index) {
        // The current camera must be stopped first, since startCapture returns -1 while capturing
        // is set.
        stopCapture();
        cameraIndex = index;
        startCapture();
    }

    public boolean isFlashSupported() {
        // With no open camera, or a camera that lists no flash modes, the torch counts as
        // unsupported.
        List<String> modes = camera == null ? null : camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean isZoomSupported() {
        return camera != null && camera.getParameters().isZoomSupported();
    }

    /** Moves the zoom by a number of the app's levels; negative steps zoom out. */
    public void zoom(int steps) {
        if (!isZoomSupported()) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // One app level is a third of the camera's range, at least 1. With getMaxZoom 60 a step is
        // 20, so the levels are 0, 20, 40 and 60; with getMaxZoom 2 the step is 1.
        int step = Math.max(1, parameters.getMaxZoom() / ZOOM_LEVELS);
        // The result is clamped to 0..getMaxZoom: at zoom 50 of 60, zoomIn gives min(60, 70) = 60.
        parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), parameters.getZoom() + steps * step)));
        camera.setParameters(parameters);
    }

    public void zoomIn() {
        zoom(1);
    }

    public void zoomOut() {
        zoom(-1);
    }

    public void toggleFlash() {
        if (!isFlashSupported()) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Any mode other than torch, auto for example, counts as off, so the first toggle from it
        // turns the torch on.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
                ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
    }
}
