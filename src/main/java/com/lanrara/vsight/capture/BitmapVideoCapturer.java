/*
 * Feeds caller-supplied bitmaps into an OpenTok video stream as ARGB frames. A flag set by
 * startCapture and cleared by stopCapture gates pushBitmap, which drops frames while it is off.
 * The pixel buffer and frame size are shared with getCaptureSettings, which reports the size of
 * the last bitmap sent.
 */
package com.lanrara.vsight.capture;

import android.content.Context;
import android.graphics.Bitmap;

import com.opentok.android.BaseVideoCapturer;

public class BitmapVideoCapturer extends BaseVideoCapturer {
    private boolean capturing = false;
    private int frameRate = 15;
    private int width = 0;
    private int height = 0;
    private int[] pixels;

    public BitmapVideoCapturer(Context context) {
    }

    // Sends the bitmap as a frame while capturing and recycles it afterwards.
    public void pushBitmap(final Bitmap bitmap) {
        if (capturing) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Reallocates only when the size changes; a 640x480 bitmap needs 307200 ints, and
            // later frames of that size reuse the array.
            if (pixels == null || width != w || height != h) {
                width = w;
                height = h;
                pixels = new int[w * h];
            }
            // Stride equals width, so rows pack without gaps.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            provideIntArrayFrame(pixels, ARGB, width, height, 0, false);
            // Recycling happens only after sending; while capture is off, the caller's bitmap is
            // left unrecycled.
            bitmap.recycle();
        }
    }

    @Override
    public void init() { }

    @Override
    public void onPause() { }

    @Override
    public void onResume() { }

    @Override
    public void destroy() { }

    @Override
    public CaptureSettings getCaptureSettings() {
        CaptureSettings cs = new CaptureSettings();
        cs.fps = frameRate;
        // Width and height read 0 until the first frame is pushed while capturing.
        cs.width = width;
        cs.height = height;
        cs.format = ARGB;
        return cs;
    }

    @Override
    public boolean isCaptureStarted() {
        return capturing;
    }

    @Override
    public int startCapture() {
        capturing = true;
        return 0;
    }

    @Override
    public int stopCapture() {
        capturing = false;
        return 0;
    }
}
