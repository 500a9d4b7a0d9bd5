/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer), which no registry here serves: the PDF
 * view. Loading reads the file, checks that it is a PDF, counts its pages and reads the first
 * page's size from its MediaBox, once the view has its size; page content is not rendered (a renderer: plain), each page
 * shows as a white sheet at the current zoom and offset.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint pagePaint = new Paint();
    private int shownPages;
    private float pageWidth = 612, pageHeight = 792;
    private float zoom = 1, xOffset, yOffset;
    /** A load asked for before the view had its size; it runs once the view is laid out. */
    private Configurator waiting;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        pagePaint.setColor(Color.WHITE);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public class Configurator {
        private final Uri uri;
        private int[] pages;
        private int defaultPage;
        private OnErrorListener onErrorListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        Configurator(Uri uri) {
            this.uri = uri;
        }

        /**
         * The argument is ignored here, as in the other setters below that keep no field; in
         * AndroidPdfViewer it turns swiping on or off.
         */
        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator pages(int... pages) {
            this.pages = pages;
            return this;
        }

        /**
         * The password is ignored here; AndroidPdfViewer uses it to open an encrypted document.
         */
        public Configurator password(String password) {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onErrorListener = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        /**
         * The file is read and checked on the calling thread here, while AndroidPdfViewer decodes
         * it on a background task.
         */
        public void load() {
            recycle();
            if (getWidth() == 0) {
                waiting = this;
                return;
            }
            try {
                String text = new String(Files.readAllBytes(new File(uri.getPath()).toPath()), StandardCharsets.ISO_8859_1);
                if (!text.startsWith("%PDF-")) {
                    throw new IOException("File is not a PDF");
                }
                int count = 0;
                for (Matcher m = PAGE.matcher(text); m.find(); ) {
                    count++;
                }
                int[] shown = pages != null ? pages : new int[]{defaultPage};
                for (int page : shown) {
                    if (page < 0 || page >= count) {
                        throw new IOException("Page " + page + " does not exist");
                    }
                }
                Matcher box = MEDIA_BOX.matcher(text);
                if (box.find()) {
                    pageWidth = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
                    pageHeight = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
                }
                final int total = count;
                shownPages = pages != null ? pages.length : count;
                main.post(() -> {
                    invalidate();
                    if (onLoadCompleteListener != null) {
                        onLoadCompleteListener.loadComplete(total);
                    }
                });
            } catch (final Exception e) {
                main.post(() -> {
                    if (onErrorListener != null) {
                        onErrorListener.onError(e);
                    }
                });
            }
        }
    }

    public int getPageCount() {
        return shownPages;
    }

    /**
     * Always 0 here, while AndroidPdfViewer reports the page currently shown.
     */
    public int getCurrentPage() {
        return 0;
    }

    public float getOptimalPageWidth() {
        return getWidth() > 0 ? getWidth() : pageWidth;
    }

    public float getOptimalPageHeight() {
        return getOptimalPageWidth() * pageHeight / pageWidth;
    }

    public float getZoom() {
        return zoom;
    }

    public float getCurrentXOffset() {
        return xOffset;
    }

    public float getCurrentYOffset() {
        return yOffset;
    }

    public void zoomTo(float zoom) {
        this.zoom = zoom;
    }

    public void zoomCenteredTo(float zoom, PointF pivot) {
        float ratio = zoom / this.zoom;
        xOffset = pivot.x - (pivot.x - xOffset) * ratio;
        yOffset = pivot.y - (pivot.y - yOffset) * ratio;
        this.zoom = zoom;
        invalidate();
    }

    /**
     * The zoom changes at once here, with none of the animation AndroidPdfViewer plays.
     */
    public void zoomWithAnimation(float zoom) {
        this.zoom = zoom;
        invalidate();
    }

    /**
     * moveHandle is ignored, as no scroll handle exists here.
     */
    public void moveTo(float offsetX, float offsetY, boolean moveHandle) {
        xOffset = offsetX;
        yOffset = offsetY;
        invalidate();
    }

    /** Scrolls vertically; 0 shows the top of the page, 1 its bottom. */
    public void setPositionOffset(float progress) {
        yOffset = -progress * Math.max(0, getOptimalPageHeight() * zoom - getHeight());
        invalidate();
    }

    public void recycle() {
        shownPages = 0;
        zoom = 1;
        xOffset = 0;
        yOffset = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (waiting != null && w > 0) {
            Configurator configurator = waiting;
            waiting = null;
            configurator.load();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shownPages > 0) {
            canvas.drawRect(xOffset, yOffset, xOffset + getOptimalPageWidth() * zoom,
                    yOffset + getOptimalPageHeight() * zoom, pagePaint);
        }
    }
}
