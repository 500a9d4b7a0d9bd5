/*
 * Stand-in for the OpenTok video SDK: the base of custom video capturers. Frames provided here
 * go to the publisher that uses the capturer.
 */
package com.opentok.android;

public abstract class BaseVideoCapturer {
    public static final int NV21 = 1;
    public static final int ARGB = 2;

    PublisherKit publisher;

    public static class CaptureSettings {
        public int width;
        public int height;
        public int fps;
        public int format;
    }

    /** A capturer that can switch between the device's cameras. */
    public interface CaptureSwitch {
        void swapCamera(int cameraId);

        int getCameraIndex();
    }

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    public void provideIntArrayFrame(int[] data, int format, int width, int height, int rotation, boolean mirror) {
        if (publisher != null) {
            publisher.onFrame(FrameView.Frame.of(i -> data[i], width, height, data.length * 4));
        }
    }

    /** NV21 frames are shown by their grey luma plane. */
    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirror) {
        if (publisher != null) {
            publisher.onFrame(FrameView.Frame.of(i -> 0xff000000 | (data[i] & 0xff) * 0x010101, width, height, data.length));
        }
    }
}
