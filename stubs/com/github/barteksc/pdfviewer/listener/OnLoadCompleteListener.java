/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer), which no registry here serves: called with
 * the document's page count once it is loaded.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
