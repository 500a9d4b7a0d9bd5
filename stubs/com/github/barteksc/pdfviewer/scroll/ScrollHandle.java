/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer), which no registry here serves: a scroll
 * handle (none is drawn here).
 */
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
