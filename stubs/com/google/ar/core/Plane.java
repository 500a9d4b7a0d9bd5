/*
 * Stand-in for ARCore (com.google.ar.core), a device service that cannot be had here: a detected
 * surface.
 */
package com.google.ar.core;

public class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    private final Type type;

    Plane(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
