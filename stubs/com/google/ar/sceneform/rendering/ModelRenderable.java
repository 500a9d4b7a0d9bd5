/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: a 3D model.
 * Building one reads its source (a raw resource, a file or a URL) and fails if it cannot be read;
 * drawing it is not done here.
 */
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import com.google.ar.sceneform.assets.RenderableSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
    private final int byteCount;

    ModelRenderable(int byteCount) {
        this.byteCount = byteCount;
    }

    public int getByteCount() {
        return byteCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Context context;
        private int resourceId;
        private Uri uri;

        public Builder setSource(Context context, int resourceId) {
            this.context = context;
            this.resourceId = resourceId;
            return this;
        }

        public Builder setSource(Context context, RenderableSource source) {
            this.context = context;
            this.uri = source.getUri();
            return this;
        }

        /**
         * Ignored in this stub; Sceneform reuses a renderable loaded under the same registry id.
         */
        public Builder setRegistryId(Object registryId) {
            return this;
        }

        /**
         * Reads the source on the calling thread, only counting bytes, so the future is done on
         * return; Sceneform parses the model asynchronously.
         */
        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            try (InputStream in = open()) {
                int total = 0;
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    total += n;
                }
                if (total == 0) {
                    throw new java.io.IOException("empty model");
                }
                future.complete(new ModelRenderable(total));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
            return future;
        }

        private InputStream open() throws Exception {
            if (uri == null) {
                return context.getResources().openRawResource(resourceId);
            }
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                return new FileInputStream(new File(uri.getPath()));
            }
            return new URL(uri.toString()).openStream();
        }
    }
}
