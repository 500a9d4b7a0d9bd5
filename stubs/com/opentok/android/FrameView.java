/*
 * Stand-in for the OpenTok video SDK's renderer: a plain view that draws the last frame it got
 * (NV21 frames as their grey luma plane, ARGB frames as they are), scaled down.
 */
package com.opentok.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.function.IntUnaryOperator;

class FrameView extends View {
    private final Handler main = new Handler(Looper.getMainLooper());
    private Bitmap bitmap;

    /** A frame as it travels: its pixels, scaled to a quarter, and the bytes it took. */
    static class Frame {
        final int[] argb;
        final int width, height, bytes;

        private Frame(int[] argb, int width, int height, int bytes) {
            this.argb = argb;
            this.width = width;
            this.height = height;
            this.bytes = bytes;
        }

        /** Keeps every fourth pixel of every fourth row; pixel gives the ARGB colour of an index. */
        static Frame of(IntUnaryOperator pixel, int width, int height, int bytes) {
            int w = Math.max(1, width / 4);
            int h = Math.max(1, height / 4);
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    argb[y * w + x] = pixel.applyAsInt(y * 4 * width + x * 4);
                }
            }
            return new Frame(argb, w, h, bytes);
        }
    }

    FrameView(Context context) {
        super(context);
    }

    void show(final Frame frame) {
        main.post(() -> {
            bitmap = Bitmap.createBitmap(frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888);
            invalidate();
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
