/*
 * Robolectric tests of the file viewers: how LoaderActivity routes paths and picked files, and how
 * ImageActivity behaves during a call. In a call, shared data under the collaboration node drives
 * zoom, scroll, annotations, pointers and closing. share starts a call and writes the
 * collaboration record and a log line, which makes the call open the viewer. The tests then write
 * or read nodes through Host and wait for the app to follow. ImageActivity's static fields expose
 * the frame and image sizes and the bitmaps that the assertions check.
 */
package com.lanrara.vsight.fileviewerapp.view;

import static com.lanrara.vsight.remoteapp.activities.CallRemoteTest.log;
import static com.lanrara.vsight.remoteapp.activities.CallRemoteTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanrara.vsight.fileviewerapp.LoaderActivity;
import com.lanrara.vsight.remoteapp.activities.ChatActivity;
import com.lanrara.vsight.remoteapp.activities.ChatRoomActivity;
import com.lanrara.vsight.remoteapp.activities.LobbyTest;
import com.lanrara.vsight.remoteapp.classes.ChatSession;
import com.vsight.mobildoctor.R;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics give bitmaps real pixels, which png, the annotation checks and the pointer
 * checks all rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

    /** A PNG of the given size in one colour. */
    static File png(String name, int width, int height) throws IOException {
        // Kept in the app's cache dir; a second call with the same name overwrites the file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The collaboration node of the file shared by {@link #share}. */
    public static String collaboration() {
        // collab-1 matches the id that share writes, so the viewer's firebasePath ends in this
        // node.
        return session() + "collaborations/collab-1/";
    }

    /** In a call, the remote side shares a file; returns the viewer that the call opens for it. */
    public static <T extends Activity> T share(Host host, File file, String type, Class<T> viewer) {
        return share(host, file, type, viewer, null);
    }

    /** As above, with the shared controls the file starts with (JSON), if not null. */
    public static <T extends Activity> T share(Host host, File file, String type, Class<T> viewer, String controls) {
        LobbyTest.startCall(host);
        if (controls != null) {
            // Written before the collaboration record, so the controls exist before the viewer
            // opens.
            host.write(collaboration() + "controls", controls, false);
        }
        // The record and the log line carry the same type, id and file URI; share then waits up to
        // five seconds for a viewer of the given class.
        host.write(session() + "session_data/collaboration/data", "{\"type\":\"" + type + "\",\"id\":\"collab-1\",\"url\":\"" + file.toURI() + "\"}", false);
        log(host, "-c1", "{\"type\":\"collaboration\",\"type2\":\"" + type + "\",\"content\":\"collab-1\",\"url\":\"" + file.toURI() + "\"}");
        assertTrue(host.waitFor(() -> viewer.isInstance(host.current()), 5000));
        return host.current(viewer);
    }

    private static ImageActivity shareImage(Host host) throws IOException {
        ImageActivity image = share(host, png("wide.png", 800, 300), "image", ImageActivity.class);
        // The viewer writes "succeeded" under this status node once the image has loaded; the
        // extra 300 ms lets the views settle before a test acts.
        assertTrue(host.waitFor(() -> host.read(collaboration() + "status/u-alice").contains("succeeded"), 5000));
        host.pump(300);
        return image;
    }

    private static ActivityController<LoaderActivity> loader(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoaderActivity.class);
        if (path != null) {
            // Without a path the loader gets no extras, and the tests then use its file picker.
            intent.putExtra("path", path).putExtra("firebasePath", "accounts/acc-1/sessions/r/s/collaborations/c").putExtra("token", "t");
        }
        // setup runs create, start and resume, so routing has happened by the time it returns.
        return Robolectric.buildActivity(LoaderActivity.class, intent).setup();
    }

    private static Intent nextStarted() {
        // Each call pops one started intent, or returns null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theLoaderOpensEachFileTypeInItsViewer() {
        // Extensions come in either case (JPG and PDF upper-case; bmp, stl and dae lower-case),
        // and each must open the class paired with it.
        String[][] cases = {{"/sdcard/a.JPG", ImageActivity.class.getName()}, {"/sdcard/b.bmp", ImageActivity.class.getName()},
                {"/sdcard/Scan.PDF", PDFActivity.class.getName()}, {"/sdcard/pump.stl", ModelActivity.class.getName()},
                {"/sdcard/pump.dae", ModelActivity.class.getName()}};
        for (String[] c : cases) {
            ActivityController<LoaderActivity> loader = loader(c[0]);
            Intent started = nextStarted();
            assertEquals(c[1], started.getComponent().getClassName());
            String uri = started.getStringExtra("uri");
            assertTrue(uri.equals(c[0]) || uri.equals(Uri.fromFile(new File(c[0])).toString()));
            // The firebasePath extra must reach the viewer unchanged.
            assertEquals("accounts/acc-1/sessions/r/s/collaborations/c", started.getStringExtra("firebasePath"));
            assertTrue(loader.get().isFinishing());
        }
    }

    @Test
    public void anUnsupportedTypeIsRefused() {
        ActivityController<LoaderActivity> loader = loader("/sdcard/notes.txt");
        // A .txt path starts nothing, shows the toast and finishes the loader.
        assertNull(nextStarted());
        assertEquals("Unsupported type", ShadowToast.getTextOfLatestToast());
        assertTrue(loader.get().isFinishing());
    }

    @Test
    public void aPickedFileOpensInItsViewer() throws Exception {
        ActivityController<LoaderActivity> loader = loader(null);
        loader.get().findViewById(R.id.select_file).performClick();
        // The pick button goes through an ACTION_CHOOSER intent started for a result.
        Intent chooser = shadowOf(loader.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.fromFile(png("picked.png", 40, 30));
        // RESULT_OK with the PNG's file URI as data must be routed like a path: to ImageActivity,
        // with the same URI.
        shadowOf(loader.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent started = nextStarted();
        assertEquals(ImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(picked.toString(), started.getStringExtra("uri"));
    }

    @Test
    public void noPickedFileIsRefused() {
        ActivityController<LoaderActivity> loader = loader(null);
        loader.get().findViewById(R.id.select_file).performClick();
        Intent chooser = shadowOf(loader.get()).getNextStartedActivityForResult().intent;
        // A cancelled pick returns no data; the loader toasts, and the next started intent is
        // still a chooser.
        shadowOf(loader.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("No file selected.", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
    }

    @Test
    public void aSharedImageOpensFittedIntoTheFourByThreeFrame() throws Exception {
        Host host = new Host();
        shareImage(host);
        // The frame is 4:3 of the screen height, and an 800 by 300 image is wider than 4:3, so it
        // fills the frame's width. With frameWidth 1280, imageHeight is 1280 × 300 / 800 = 480,
        // within one pixel of rounding.
        assertEquals(ImageActivity.screenHeight * 4 / 3, ImageActivity.frameWidth);
        assertEquals(ImageActivity.frameWidth, ImageActivity.imageWidth);
        assertEquals(ImageActivity.frameWidth * 300 / 800, ImageActivity.imageHeight, 1);
        // firebasePath has no trailing slash, unlike collaboration().
        assertEquals(session() + "collaborations/collab-1", ImageActivity.firebasePath);
        assertTrue(ChatRoomActivity.collaborationActive);
    }

    @Test
    public void anImageThatCannotBeReadReportsFailureAndCloses() throws Exception {
        Host host = new Host();
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.png");
        // Text bytes under a .png name, so decoding fails.
        Files.write(broken.toPath(), "not an image".getBytes());
        share(host, broken, "image", ImageActivity.class);
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 5000));
        assertTrue(ShadowToast.showedToast("File could not be rendered"));
        // On failure the app returns to the call with a toast and writes "failed" to the same
        // status node that success uses.
        assertTrue(host.read(collaboration() + "status/u-alice").contains("failed"));
    }

    @Test
    public void zoomAndScrollGoThroughTheSharedControlsAndTheViewFollows() throws Exception {
        Host host = new Host();
        ImageActivity image = shareImage(host);
        image.findViewById(R.id.in).performClick();
        // Zoom in goes out as a shared control, 1.5 times the starting scale of 1, and the view's
        // scale must then match while the button is enabled again.
        assertTrue(host.waitFor(() -> host.read(collaboration() + "controls").contains("\"zoom_ratio\":1.5"), 3000));
        com.github.chrisbanes.photoview.PhotoView view = image.findViewById(R.id.imageView2);
        assertTrue(host.waitFor(() -> view.getScale() == 1.5f && image.findViewById(R.id.in).isEnabled(), 3000));
        host.write(collaboration() + "controls", "{\"x\":0.6}", true);
        // The expected scroll is (0.6 − 0.5) × baseWidth × 1.5; with baseWidth 1000 that is 150
        // pixels, within one.
        int expected = Math.round(0.1f * ImageActivity.baseWidth * 1.5f);
        assertTrue(host.waitFor(() -> Math.abs(view.getScrollX() - expected) <= 1, 3000));
        host.write(collaboration() + "controls", "{\"zoom_ratio\":9}", true);
        // A remote zoom_ratio of 9 is applied as it stands.
        assertTrue(host.waitFor(() -> view.getScale() == 9f, 3000));
        image.findViewById(R.id.in).performClick();
        // The next local zoom-in writes 5.0625, which is 1.5 to the fourth, not 9 × 1.5 = 13.5.
        assertTrue(host.waitFor(() -> host.read(collaboration() + "controls").contains("\"zoom_ratio\":5.0625"), 3000));
    }

    @Test
    public void annotationsAreDrawnOverTheImageAndRemovedWhenDeleted() throws Exception {
        Host host = new Host();
        shareImage(host);
        // Coordinates are fractions of the image, so this horizontal line at y 0.5 from x 0.1 to
        // 0.9 crosses the centre pixel checked below.
        String line = "{\"id\":\"o1\",\"type\":\"line\",\"color\":\"rgb(255, 0, 10)\",\"weight\":0.02,\"x1\":0.1,\"y1\":0.5,\"x2\":0.9,\"y2\":0.5}";
        host.write(collaboration() + "annotations/drawObjects/o1", line, false);
        int cx = ImageActivity.annotationBitmap.getWidth() / 2;
        int cy = ImageActivity.annotationBitmap.getHeight() / 2;
        assertTrue(host.waitFor(() -> Color.red(ImageActivity.annotationBitmap.getPixel(cx, cy)) > 200, 3000));
        // existing_drawObjects lists the ids that stay drawn; a list holding o1 keeps the line,
        // and one without it clears it.
        host.write(collaboration() + "annotations/arrays/existing_drawObjects", "[{\"id\":\"o1\",\"type\":\"line\",\"color\":\"rgb(255, 0, 10)\",\"weight\":0.02}]", false);
        host.pump(500);
        assertTrue(Color.red(ImageActivity.annotationBitmap.getPixel(cx, cy)) > 200);
        host.write(collaboration() + "annotations/arrays/existing_drawObjects", "[{\"id\":\"o2\",\"type\":\"text\",\"color\":\"rgb(255, 0, 10)\",\"weight\":0.02}]", false);
        // A pixel value of 0 is fully transparent, so the line is gone.
        assertTrue(host.waitFor(() -> ImageActivity.annotationBitmap.getPixel(cx, cy) == 0, 3000));
    }

    /** Whether the pixel at (x, y) of the bitmap shows the yellow pen. */
    static boolean yellow(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // rgb(255, 195, 0) passes, and so do shades near it.
        return Color.red(pixel) > 200 && Color.green(pixel) > 150 && Color.blue(pixel) < 100;
    }

    /** How many pixels of the bitmap are painted. */
    static int painted(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Any pixel with alpha above 0 counts, whatever its colour.
        return (int) java.util.Arrays.stream(pixels).filter(pixel -> Color.alpha(pixel) > 0).count();
    }

    /**
     * The remote side draws, one at a time: a rectangle in the first colour and weight, a line and
     * a text at another weight, a rectangle at that weight, and one at the first weight again.
     * Each rectangle is a 0.2 by 0.8 outline whose left edge is at x1.
     */
    static void drawShapes(Host host, Bitmap bitmap) {
        String yellow = "\"color\":\"rgb(255, 195, 0)\"";
        String[] shapes = {
                "{\"id\":\"r1\",\"type\":\"rectangle\"," + yellow + ",\"weight\":0.005,\"x1\":0.1,\"y1\":0.1,\"width\":0.2,\"height\":0.8}",
                "{\"id\":\"l1\",\"type\":\"line\"," + yellow + ",\"weight\":0.03,\"x1\":0.4,\"y1\":0.05,\"x2\":0.45,\"y2\":0.05}",
                "{\"id\":\"t1\",\"type\":\"text\"," + yellow + ",\"weight\":0.03,\"x1\":0.4,\"y1\":0.95,\"text\":\"a\"}",
                "{\"id\":\"r2\",\"type\":\"rectangle\"," + yellow + ",\"weight\":0.03,\"x1\":0.4,\"y1\":0.1,\"width\":0.2,\"height\":0.8}",
                "{\"id\":\"r3\",\"type\":\"rectangle\"," + yellow + ",\"weight\":0.005,\"x1\":0.7,\"y1\":0.1,\"width\":0.2,\"height\":0.8}"};
        for (int i = 0; i < shapes.length; i++) {
            // Each shape must add painted pixels before the next is written, so the shapes arrive
            // one at a time.
            int before = painted(bitmap);
            host.write(collaboration() + "annotations/drawObjects/o" + i, shapes[i], false);
            assertTrue(host.waitFor(() -> painted(bitmap) > before, 3000));
        }
        int y = bitmap.getHeight() / 2;
        int w = bitmap.getWidth();
        // Outlined, not filled; at the weight of each, also after the text.
        assertEquals(0, Color.alpha(bitmap.getPixel(Math.round(0.2f * w), y)));
        // Four pixels right of r2's left edge at 0.4 must still be yellow, which takes r2's
        // heavier weight of 0.03.
        assertTrue(yellow(bitmap, Math.round(0.4f * w) + 4, y));
        // The same offset from r3's edge at 0.7 must be clear: after the line and text at 0.03, r3
        // is drawn at the thin 0.005 weight again.
        assertEquals(0, Color.alpha(bitmap.getPixel(Math.round(0.7f * w) + 4, y)));
    }

    @Test
    public void shapesAreOutlinedAtTheirOwnWeightAndSharedIconsShow() throws Exception {
        Host host = new Host();
        ImageActivity image = shareImage(host);
        drawShapes(host, ImageActivity.annotationBitmap);
        // A fire object must become one child view of frameLayoutWidget.
        host.write(collaboration() + "annotations/drawObjects", "{\"f1\":{\"id\":\"f1\",\"type\":\"fire\",\"color\":\"rgb(255, 195, 0)\",\"x1\":0.5,\"y1\":0.5,\"width\":0.1}}", false);
        android.view.ViewGroup icons = image.findViewById(R.id.frameLayoutWidget);
        assertTrue(host.waitFor(() -> icons.getChildCount() == 1, 3000));
    }

    @Test
    public void pointerModeSendsTouchesAndShowsTheRemotePointers() throws Exception {
        Host host = new Host();
        ImageActivity image = shareImage(host);
        View self = image.findViewById(R.id.pointerFrameSelf);
        // Before pointer mode is switched on, a touch writes nothing.
        self.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.pump(300);
        // A node that does not exist reads as the text null.
        assertEquals("null", host.read(collaboration() + "pointer_annotation"));
        image.findViewById(R.id.pointerAnnotation).performClick();
        // A quarter across and halfway down the frame; the stored value is colour!x!y!name!shape,
        // with x and y as percentages, so about 25 and 50.0.
        float x = ImageActivity.frameWidth / 4f;
        float y = ImageActivity.frameHeight / 2f;
        self.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(host.waitFor(() -> host.read(collaboration() + "pointer_annotation/u-alice").matches("\"dc3545!2[45]\\.[0-9]*!50\\.0!Alice!disc\""), 3000));
        self.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Lifting the finger empties the local entry rather than deleting it.
        assertTrue(host.waitFor(() -> host.read(collaboration() + "pointer_annotation/u-alice").equals("\"\""), 3000));

        // A remote pointer at 50, 50 is drawn at the centre of pointerBitmap, and emptying its
        // entry clears that pixel again.
        host.write(collaboration() + "pointer_annotation", "{\"u-bob\":\"17a2b8!50!50!Bob!disc\"}", true);
        Bitmap pointers = ImageActivity.pointerBitmap;
        assertTrue(host.waitFor(() -> Color.blue(pointers.getPixel(pointers.getWidth() / 2, pointers.getHeight() / 2)) > 150, 3000));
        host.write(collaboration() + "pointer_annotation", "{\"u-bob\":\"\"}", true);
        assertTrue(host.waitFor(() -> pointers.getPixel(pointers.getWidth() / 2, pointers.getHeight() / 2) == 0, 3000));
    }

    @Test
    public void theChatButtonOpensTheChatAndTheViewerStays() throws Exception {
        Host host = new Host();
        ImageActivity image = shareImage(host);
        image.findViewById(R.id.chatButton).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatActivity, 3000));
        // Back from the chat returns to the same viewer instance, which must not be finishing.
        host.back();
        assertTrue(host.waitFor(() -> host.current() == image, 3000));
        assertFalse(image.isFinishing());
    }

    @Test
    public void theMicButtonMutesTheCall() throws Exception {
        Host host = new Host();
        ImageActivity image = shareImage(host);
        image.findViewById(R.id.mutePublisher).performClick();
        assertFalse(ChatRoomActivity.session.getPublisher().getPublishAudio());
        // Muting sets both the publisher's audio flag and the static publisherMuted flag.
        assertTrue(ChatRoomActivity.publisherMuted);
        // Before the session has published, the button still turns the microphone back on.
        ChatSession.publisher = null;
        // With no publisher, the click toggles only publisherMuted.
        image.findViewById(R.id.mutePublisher).performClick();
        assertFalse(ChatRoomActivity.publisherMuted);
    }

    @Test
    public void leavingTheAppClosesTheViewerAndItsStreams() throws Exception {
        Host host = new Host();
        shareImage(host);
        // The count is taken after the image has loaded, and leaving must close four streams.
        int open = Host.openStreams();
        host.leaveApp();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity && Host.openStreams() == open - 4, 3000));
    }

    static View endButton(Activity viewer) {
        // Found by its visible label, the end_collaboration string.
        return Host.withText(viewer.getWindow().getDecorView(), viewer.getString(R.string.end_collaboration));
    }

    @Test
    public void endingTheSharedSessionClosesTheViewerThroughTheServer() throws Exception {
        Host host = new Host();
        ImageActivity image = shareImage(host);
        endButton(image).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 5000));
        // Ending writes close true into the shared controls and removes the session's
        // collaboration record, and the viewer closes after that.
        assertEquals("true", host.read(collaboration() + "controls/close"));
        assertEquals("null", host.read(session() + "session_data/collaboration"));
    }

    @Test
    public void backClosesTheViewerOnlyWhenPressedTwice() throws Exception {
        Host host = new Host();
        ImageActivity image = shareImage(host);
        host.back();
        // The first back press only shows the second_back toast.
        assertTrue(ShadowToast.showedToast(image.getString(R.string.second_back)));
        host.pump(2500);
        // After 2.5 s the first press has lapsed, so this one counts as a new first press and the
        // viewer stays; the quick press that follows closes it and writes close true.
        host.back();
        assertTrue(host.current() == image);
        host.back();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 3000));
        assertTrue(host.waitFor(() -> host.read(collaboration() + "controls/close").equals("true"), 3000));
    }

    @Test
    public void theViewerListsItsVoiceCommandsAndShowsTheCallsChatAndReactions() throws Exception {
        Host host = new Host();
        ImageActivity image = shareImage(host);
        java.util.List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast carries the viewer's help list of voice commands, which must hold ten
        // entries.
        assertEquals(10, broadcasts.get(broadcasts.size() - 1).getStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS").size());
        // A text log line shows in the viewer as owner, colon, content.
        log(host, "-t1", "{\"type\":\"text\",\"content\":\"look left\",\"owner_info\":\"Expert\"}");
        TextView message = image.findViewById(R.id.chatMessage);
        assertTrue(host.waitFor(() -> "Expert: look left".equals(message.getText().toString()), 3000));
        // A reaction request makes the reaction image visible and puts the sender's name in
        // reaction_id.
        log(host, "-x1", "{\"type\":\"request\",\"type2\":\"reaction\",\"content\":\"thumb-up\",\"owner_info\":\"Expert\"}");
        assertTrue(host.waitFor(() -> image.findViewById(R.id.reaction_image).getVisibility() == View.VISIBLE, 3000));
        assertEquals("Expert", ((TextView) image.findViewById(R.id.reaction_id)).getText().toString());
    }
}
