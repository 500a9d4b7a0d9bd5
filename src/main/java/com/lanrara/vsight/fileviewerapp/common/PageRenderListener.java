package com.lanrara.vsight.fileviewerapp.common;

/**
 * Told whether a file loaded for a viewer (an image or a model) or could not be.
 */
public interface PageRenderListener {
    void onError();

    void onSuccess();
}
