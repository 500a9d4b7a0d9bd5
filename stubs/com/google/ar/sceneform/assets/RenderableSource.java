/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: where a
 * model file is read from.
 */
package com.google.ar.sceneform.assets;

import android.content.Context;
import android.net.Uri;

public class RenderableSource {
    public enum SourceType { GLB, GLTF2 }

    public enum RecenterMode { NONE, CENTER, ROOT }

    private final Uri uri;

    RenderableSource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Uri uri;

        public Builder setSource(Context context, Uri uri, SourceType type) {
            this.uri = uri;
            return this;
        }

        /**
         * Scale and recenter mode are ignored in this stub; Sceneform applies both to the loaded
         * model.
         */
        public Builder setScale(float scale) {
            return this;
        }

        public Builder setRecenterMode(RecenterMode mode) {
            return this;
        }

        public RenderableSource build() {
            return new RenderableSource(uri);
        }
    }
}
