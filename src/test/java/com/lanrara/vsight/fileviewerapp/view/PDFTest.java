/*
 * Exercises the PDF viewer under Robolectric in native graphics mode, where the annotation test
 * reads real pixels from the drawn bitmap. Tests share a generated 3-page PDF, sometimes with
 * initial shared controls. They then drive it by writing JSON to the collaboration controls path
 * and by clicking the viewer's buttons, which are expected to update the shared controls.
 * Assertions read both sides: the values under controls/, and the activity's currentPage, PDFView
 * zoom and offsets, the static drawBitmap, toasts and the open-stream count.
 */
package com.lanrara.vsight.fileviewerapp.view;

import static com.lanrara.vsight.fileviewerapp.view.ImageTest.collaboration;
import static com.lanrara.vsight.fileviewerapp.view.ImageTest.endButton;
import static com.lanrara.vsight.fileviewerapp.view.ImageTest.share;
import static com.lanrara.vsight.remoteapp.activities.CallRemoteTest.log;
import static com.lanrara.vsight.remoteapp.activities.CallRemoteTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.lanrara.vsight.remoteapp.activities.ChatActivity;
import com.lanrara.vsight.remoteapp.activities.ChatRoomActivity;
import com.lanrara.vsight.remoteapp.classes.ChatSession;
import com.vsight.mobildoctor.R;

import host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFTest {

    /** A PDF with the given number of A4 pages. */
    static File pdf(int pages) throws IOException {
        // Writes only a catalog (object 1) and a page tree (object 2). The tree's Count and 595 x
        // 842 point media box cover every page. One page object follows per page, numbered from 3,
        // so pages = 3 gives objects 3, 4 and 5.
        StringBuilder text = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        text.append("2 0 obj << /Type /Pages /Count ").append(pages).append(" /MediaBox [0 0 595 842] >> endobj\n");
        for (int i = 0; i < pages; i++) {
            text.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R >> endobj\n");
        }
        // Every call writes the same cache file name, so a later call replaces the earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "manual.pdf");
        Files.write(file.toPath(), text.append("%%EOF\n").toString().getBytes());
        return file;
    }

    /**
     * Shares a 3-page PDF with the given initial controls JSON (null for none) and waits up to 5 s
     * for the status to report success. It then pumps 1.5 s before returning.
     */
    private static PDFActivity sharePdf(Host host, String controls) throws IOException {
        PDFActivity viewer = share(host, pdf(3), "pdf", PDFActivity.class, controls);
        assertTrue(host.waitFor(() -> host.read(collaboration() + "status/u-alice").contains("succeeded"), 5000));
        host.pump(1500);
        return viewer;
    }

    /**
     * Reads one value under the shared controls path as Host returns it, e.g. "3" for the current
     * page.
     */
    private static String shared(Host host, String control) {
        return host.read(collaboration() + "controls/" + control);
    }

    /**
     * Whether the viewer shows the last of the 3 pages and the shared page says the same, and both
     * stay so while 1.5 s pass.
     */
    private static boolean settlesOnTheLastPage(Host host, PDFActivity viewer) {
        // Page numbers are 1-based here, so 3 is the last page of the generated PDF. pageLoaded
        // must also be true.
        BooleanSupplier onLastPage = () -> "3".equals(shared(host, "pdf_current_page")) && viewer.currentPage == 3 && viewer.pageLoaded;
        // Runs up to five rounds, each waiting up to 3 s and then re-checking after 1.5 s, so a
        // state that holds only briefly does not count. At worst this takes 5 x 4.5 s.
        for (int tries = 0; tries < 5; tries++) {
            if (host.waitFor(onLastPage, 3000)) {
                host.pump(1500);
                if (onLastPage.getAsBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aSharedPdfOpensAtTheSharedPageAndPagesPastTheEndStepBackToTheLast() throws Exception {
        Host host = new Host();
        PDFActivity viewer = sharePdf(host, "{\"pdf_current_page\":2,\"zoom_ratio\":1,\"x\":0.5}");
        assertEquals(2, viewer.currentPage);
        // Opening at the shared page 2 must not show the page error.
        assertFalse(ShadowToast.showedToast(viewer.getString(R.string.page_error)));
        // Page 9 is past the 3-page end, so the viewer shows the page error, and both the view and
        // the shared page step back to 3.
        host.write(collaboration() + "controls", "{\"pdf_current_page\":9}", true);
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(viewer.getString(R.string.page_error)), 3000));
        assertTrue(settlesOnTheLastPage(host, viewer));

        // The toast count is compared rather than the text, because the page error was already
        // shown once. Pressing next on the last page must show one more toast and still settle on
        // page 3.
        int toasts = ShadowToast.shownToastCount();
        viewer.findViewById(R.id.nextPage).performClick();
        assertTrue(host.waitFor(() -> ShadowToast.shownToastCount() > toasts, 3000));
        assertTrue(settlesOnTheLastPage(host, viewer));
    }

    @Test
    public void pageZoomAndScrollButtonsGoThroughTheSharedControlsAndTheViewFollows() throws Exception {
        Host host = new Host();
        PDFActivity viewer = sharePdf(host, null);
        // With no initial controls, the viewer itself publishes page 1.
        assertTrue(host.waitFor(() -> "1".equals(shared(host, "pdf_current_page")), 3000));
        viewer.findViewById(R.id.nextPage).performClick();
        assertTrue(host.waitFor(() -> "2".equals(shared(host, "pdf_current_page")) && viewer.currentPage == 2, 3000));
        viewer.findViewById(R.id.prePage).performClick();
        assertTrue(host.waitFor(() -> "1".equals(shared(host, "pdf_current_page")) && viewer.currentPage == 1, 3000));
        // Previous on page 1 leaves the shared page at "1" after 500 ms.
        viewer.findViewById(R.id.prePage).performClick();
        host.pump(500);
        assertEquals("1", shared(host, "pdf_current_page"));

        // The base zoom is read after 1.5 s more pumping, and later zoom checks are relative to
        // it: ratio 1.5 must give base x 1.5.
        host.pump(1500);
        PDFView view = viewer.findViewById(R.id.pdfView);
        float base = view.getZoom();
        viewer.findViewById(R.id.in).performClick();
        assertTrue(host.waitFor(() -> "1.5".equals(shared(host, "zoom_ratio")), 3000));
        assertTrue(host.waitFor(() -> Math.abs(view.getZoom() - base * 1.5f) < 0.01f, 3000));
        // The down button writes a scroll ratio starting with "0.1", and the view scrolls to a
        // negative Y offset.
        viewer.findViewById(R.id.down).performClick();
        assertTrue(host.waitFor(() -> shared(host, "pdf_scroll_ratio").startsWith("0.1"), 3000));
        assertTrue(host.waitFor(() -> view.getCurrentYOffset() < 0, 3000));
        float x = view.getCurrentXOffset();
        // Raising the shared x to 0.7 moves the view so its X offset drops below the earlier
        // value.
        host.write(collaboration() + "controls", "{\"x\":0.7}", true);
        assertTrue(host.waitFor(() -> view.getCurrentXOffset() < x, 3000));
        // Another page with its own zoom: the new page shows at that zoom.
        host.write(collaboration() + "controls", "{\"pdf_current_page\":2,\"zoom_ratio\":2.25}", true);
        assertTrue(host.waitFor(() -> viewer.currentPage == 2 && Math.abs(view.getZoom() - base * 2.25f) < 0.01f, 4000));
    }

    @Test
    public void annotationsAreDrawnOverThePageAndRemovedWhenDeleted() throws Exception {
        Host host = new Host();
        sharePdf(host, null);
        // The line runs across the middle at y = 0.5 from x = 0.1 to 0.9, so it covers the bitmap
        // centre. The green channel there must exceed 150, since the colour's green is 206.
        String line = "{\"id\":\"o1\",\"type\":\"line\",\"color\":\"rgb(0, 206, 136)\",\"weight\":0.02,\"x1\":0.1,\"y1\":0.5,\"x2\":0.9,\"y2\":0.5}";
        host.write(collaboration() + "annotations/drawObjects/o1", line, false);
        assertTrue(host.waitFor(() -> Color.green(PDFActivity.drawBitmap.getPixel(PDFActivity.drawBitmap.getWidth() / 2, PDFActivity.drawBitmap.getHeight() / 2)) > 150, 3000));
        // Replacing the existing-objects list with one holding only o2 removes o1, so the centre
        // pixel becomes 0, fully transparent.
        host.write(collaboration() + "annotations/arrays/existing_drawObjects", "[{\"id\":\"o2\",\"type\":\"line\",\"color\":\"rgb(0, 206, 136)\",\"weight\":0.02}]", false);
        assertTrue(host.waitFor(() -> PDFActivity.drawBitmap.getPixel(PDFActivity.drawBitmap.getWidth() / 2, PDFActivity.drawBitmap.getHeight() / 2) == 0, 3000));
        // The image test's shape checks are then reused on the PDF bitmap.
        ImageTest.drawShapes(host, PDFActivity.drawBitmap);
    }

    @Test
    public void aFileThatIsNotAPdfReportsFailureAndCloses() throws Exception {
        Host host = new Host();
        // Plain text saved under a .pdf name still fails: the status reports failure and the
        // viewer returns to the chat room.
        File notPdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.pdf");
        Files.write(notPdf.toPath(), "just text".getBytes());
        share(host, notPdf, "pdf", PDFActivity.class);
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 5000));
        assertTrue(ShadowToast.showedToast("File could not be rendered"));
        assertTrue(host.read(collaboration() + "status/u-alice").contains("failed"));
    }

    @Test
    public void theViewersButtonsBackAndVoiceCommandsAndTheCallsChatAndReactions() throws Exception {
        Host host = new Host();
        PDFActivity viewer = sharePdf(host, null);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last help-commands broadcast must list 11 voice commands.
        assertEquals(11, broadcasts.get(broadcasts.size() - 1).getStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS").size());

        // A text entry in the call's chat log shows in the viewer as "owner: content".
        log(host, "-t1", "{\"type\":\"text\",\"content\":\"next page\",\"owner_info\":\"Expert\"}");
        TextView message = viewer.findViewById(R.id.chatMessage);
        assertTrue(host.waitFor(() -> "Expert: next page".equals(message.getText().toString()), 3000));
        // A reaction request makes the reaction image visible.
        log(host, "-x1", "{\"type\":\"request\",\"type2\":\"reaction\",\"content\":\"thumb-down\",\"owner_info\":\"Expert\"}");
        assertTrue(host.waitFor(() -> viewer.findViewById(R.id.reaction_image).getVisibility() == View.VISIBLE, 3000));

        // The first press stops audio publishing. Pressing again after the session publisher is
        // cleared leaves publisherMuted false.
        viewer.findViewById(R.id.mutePublisher).performClick();
        assertFalse(ChatRoomActivity.session.getPublisher().getPublishAudio());
        ChatSession.publisher = null;
        viewer.findViewById(R.id.mutePublisher).performClick();
        assertFalse(ChatRoomActivity.publisherMuted);
        viewer.findViewById(R.id.chatButton).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatActivity, 3000));
        host.back();
        assertTrue(host.waitFor(() -> host.current() == viewer, 3000));

        // The first back only shows the press-again toast and keeps the viewer in front.
        host.back();
        assertTrue(ShadowToast.showedToast(viewer.getString(R.string.second_back)));
        assertTrue(host.current() == viewer);
        // The end button returns to the chat room and sets the shared close control to "true".
        endButton(viewer).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 5000));
        assertEquals("true", shared(host, "close"));
    }

    @Test
    public void leavingTheAppClosesTheViewerAndItsStreams() throws Exception {
        Host host = new Host();
        sharePdf(host, null);
        // The count is taken after sharing, so leaving the app must close exactly three streams.
        int open = Host.openStreams();
        host.leaveApp();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity && Host.openStreams() == open - 3, 3000));
    }

    @Test
    public void backPressedTwiceEndsTheSharedSession() throws Exception {
        Host host = new Host();
        sharePdf(host, null);
        // Two backs in a row end the sharing: the close control becomes "true" and the session's
        // collaboration entry reads "null".
        host.back();
        host.back();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 3000));
        assertTrue(host.waitFor(() -> "true".equals(shared(host, "close")), 3000));
        assertEquals("null", host.read(session() + "session_data/collaboration"));
    }
}
