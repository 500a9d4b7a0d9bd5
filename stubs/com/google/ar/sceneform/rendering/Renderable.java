/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: something a
 * node can show.
 */
package com.google.ar.sceneform.rendering;

public class Renderable {
    private Material material;

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }
}
