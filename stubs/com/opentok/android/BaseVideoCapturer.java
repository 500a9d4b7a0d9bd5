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
            publisher.onFrame(new FrameView.Frame(data.clone(), width, height, data.length * 4));
        }
    }

    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirror) {
        if (publisher == null) {
            return;
        }
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length && i < data.length; i++) {
            int y = data[i] & 0xff;
            argb[i] = 0xff000000 | (y << 16) | (y << 8) | y;
        }
        publisher.onFrame(new FrameView.Frame(argb, width, height, data.length));
    }
}
