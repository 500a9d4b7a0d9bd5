package com.lanrara.vsight.remoteapp.model;

/**
 * A point on the screen as fractions of its width (left) and height (top).
 */
public class Coordinates {
    private float left;
    private float top;

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setTop(float top) {
        this.top = top;
    }
}
