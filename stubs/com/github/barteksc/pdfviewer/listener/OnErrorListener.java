/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer), which no registry here serves: called when a
 * document cannot be loaded.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
