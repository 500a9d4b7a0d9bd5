/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: an Android
 * view shown in the scene.
 */
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.CompletableFuture;

public class ViewRenderable extends Renderable {
    private final View view;

    ViewRenderable(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Context context;
        private int layoutId;

        public Builder setView(Context context, int layoutId) {
            this.context = context;
            this.layoutId = layoutId;
            return this;
        }

        /**
         * Inflates on the calling thread and returns a completed future; Sceneform's builders
         * complete asynchronously.
         */
        public CompletableFuture<ViewRenderable> build() {
            return CompletableFuture.completedFuture(
                    new ViewRenderable(LayoutInflater.from(context).inflate(layoutId, null)));
        }
    }
}
