/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves: an
 * ImageView that fits its image and scales it about a focal point, within a minimum and maximum.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private float minimumScale = 1f;
    private float maximumScale = 3f;
    private float scale = 1f;
    private float focalX, focalY;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
    }

    /**
     * No check is made here, unlike PhotoView, which throws when the minimum, medium and maximum
     * scales are not in increasing order.
     */
    public void setMinimumScale(float minimumScale) {
        this.minimumScale = minimumScale;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        setScale(scale, getWidth() / 2f, getHeight() / 2f, false);
    }

    public void setScale(float scale, boolean animate) {
        setScale(scale, getWidth() / 2f, getHeight() / 2f, animate);
    }

    /**
     * animate is ignored here; PhotoView animates the change when it is true.
     */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        if (scale < minimumScale || scale > maximumScale) {
            throw new IllegalArgumentException("Scale must be within the minimum and maximum scale values");
        }
        this.scale = scale;
        this.focalX = focalX;
        this.focalY = focalY;
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postScale(scale, scale, focalX, focalY);
        setImageMatrix(matrix);
    }
}
