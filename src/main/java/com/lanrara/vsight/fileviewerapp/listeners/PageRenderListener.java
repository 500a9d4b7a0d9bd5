package com.lanrara.vsight.fileviewerapp.listeners;

/**
 * Told whether the PDF viewer rendered its page.
 */
public interface PageRenderListener {
    void onRenderSucceeded();

    void onRenderFailed();
}
