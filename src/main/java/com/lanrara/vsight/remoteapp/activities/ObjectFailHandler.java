/*
 * A Runnable that builds a view renderable from the object-fail layout, inflated against
 * ArActivity.currentActivity, and once the build completes hands it to the line's stroke through
 * showFailure, when the line has a stroke.
 */
package com.lanrara.vsight.remoteapp.activities;

import com.google.ar.sceneform.rendering.ViewRenderable;
import com.lanrara.vsight.remoteapp.model.ArLine;
import com.vsight.mobildoctor.R;

class ObjectFailHandler implements Runnable {
    final ArLine line;

    ObjectFailHandler(ArActivity activity, ArLine line) {
        this.line = line;
    }

    @Override
    public void run() {
        ViewRenderable.builder()
            .setView(ArActivity.currentActivity, R.layout.custom_object_fail).build()
            .thenAccept((ViewRenderable r) -> {
                if (this.line.getStroke() != null) {
                    this.line.getStroke().showFailure(r);
                }
            });
    }
}
