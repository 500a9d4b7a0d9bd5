/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: makes
 * materials.
 */
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

public class MaterialFactory {
    public static CompletableFuture<Material> makeOpaqueWithColor(Context context, Color color) {
        return CompletableFuture.completedFuture(new Material(color));
    }
}
