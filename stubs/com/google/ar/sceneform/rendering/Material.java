/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: a surface
 * material of one colour.
 */
package com.google.ar.sceneform.rendering;

public class Material {
    private final Color color;

    Material(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public Material makeCopy() {
        return new Material(color);
    }
}
