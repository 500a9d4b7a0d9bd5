/*
 * Stand-in for the OpenTok video SDK's renderer: a plain view that draws the last frame it got
 * (NV21 frames as their grey luma plane, ARGB frames as they are).
 */
package com.opentok.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

class FrameView extends View {
    private final Handler main = new Handler(Looper.getMainLooper());
    private Bitmap bitmap;

    static class Frame {
        final int[] argb;
        final int width, height, bytes;

        Frame(int[] argb, int width, int height, int bytes) {
            this.argb = argb;
            this.width = width;
            this.height = height;
            this.bytes = bytes;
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

    Bitmap getFrame() {
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
