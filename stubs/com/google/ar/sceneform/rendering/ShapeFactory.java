/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: makes
 * simple shapes.
 */
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

public class ShapeFactory {
    public static ModelRenderable makeSphere(float radius, Vector3 center, Material material) {
        ModelRenderable sphere = new ModelRenderable(0);
        sphere.setMaterial(material);
        return sphere;
    }
}
