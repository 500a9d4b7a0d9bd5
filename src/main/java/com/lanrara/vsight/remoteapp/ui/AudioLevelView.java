/*
 * Draws a half-transparent white disc behind an optional icon, and the disc's radius follows the
 * audio level, so louder input shows a bigger ring.
 */
package com.lanrara.vsight.remoteapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows an icon in a ring that grows with the audio level (0 to 1).
 */
public class AudioLevelView extends View {
    private final Paint meterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap icon;
    private float meterValue;

    public AudioLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        meterPaint.setColor(Color.argb(128, 255, 255, 255));
    }

    public void setIcons(Bitmap icon) {
        this.icon = icon;
        invalidate();
    }

    public void setMeterValue(float value) {
        // Clamps to 0..1, so 1.4 becomes 1 and -0.2 becomes 0, and the disc never leaves the view.
        meterValue = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    public float getMeterValue() {
        return meterValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.min(centerX, centerY);
        // The radius runs from half the shorter half-side at silence to all of it at full level;
        // with radius 100, a level of 0.5 draws 75.
        canvas.drawCircle(centerX, centerY, radius * (0.5f + 0.5f * meterValue), meterPaint);
        if (icon != null) {
            // The icon fills a square whose side equals the radius, centred on the view.
            int half = (int) (radius / 2);
            canvas.drawBitmap(icon, null, new Rect((int) centerX - half, (int) centerY - half, (int) centerX + half, (int) centerY + half), null);
        }
    }
}
