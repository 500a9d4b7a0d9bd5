/*
 * Robolectric tests for the AR screen of a call, driven through a test Host. Each test starts a
 * call and writes an "open" status to the device's arkit node to bring up ArActivity. It then
 * sends touches and clicks, or writes remote drawing records. Results are checked in two places:
 * the Sceneform scene graph, counted by shown(), and the JSON the activity writes under
 * drawings(). The path helpers build on CallRemoteTest.session(), which reads SessionInfo's
 * current room, so every test calls them only after LobbyTest.startCall.
 */
package com.lanrara.vsight.remoteapp.activities;

import static com.lanrara.vsight.remoteapp.activities.CallRemoteTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.google.ar.sceneform.ux.ArFragment;
import com.lanrara.vsight.remoteapp.classes.ChatSession;
import com.lanrara.vsight.remoteapp.classes.SessionInfo;
import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.vsight.mobildoctor.R;

import host.Host;
import host.ShadowDeviceCamera;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArTest {

    private static String device() {
        return session() + "session_data/devices/u-alice/device_status/arkit";
    }

    /**
     * Base of the drawing records; the trailing slash lets callers append info/<id>, visible/<id>
     * or deleted/<id> directly, or "visible" for the whole set.
     */
    private static String drawings() {
        return session() + "ar_plus/u-alice/arrays/";
    }

    /** In a call, the remote side opens AR on this device. */
    private static ArActivity openAr(Host host) {
        LobbyTest.startCall(host);
        host.write(device(), "{\"status\":\"open\"}", true);
        // Two separate waits: first for the activity to be on top, then for the scene view to have
        // a frame, so callers never send touches to a scene without one.
        assertTrue(host.waitFor(() -> host.current() instanceof ArActivity, 5000));
        ArActivity ar = host.current(ArActivity.class);
        assertTrue(host.waitFor(() -> scene(ar).getArFrame() != null, 3000));
        return ar;
    }

    private static ArSceneView scene(ArActivity ar) {
        // Looked up again on each call instead of cached, so it always uses the fragment the
        // activity holds at that moment.
        return ((ArFragment) ar.getSupportFragmentManager().findFragmentById(R.id.ux_fragment)).getArSceneView();
    }

    private static void touch(ArActivity ar, int action, float x, float y) {
        // Down time and event time share one uptime stamp and meta state is 0; the event goes
        // straight to the scene view, not through the activity.
        long t = SystemClock.uptimeMillis();
        scene(ar).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A finger drawn across the middle of the view. */
    private static void drawLine(ArActivity ar) {
        // Positions are fractions of the view, e.g. on a 1000x800 view the finger goes (300,400) →
        // (500,400) → (700,400) and lifts at (700,400).
        ArSceneView view = scene(ar);
        touch(ar, MotionEvent.ACTION_DOWN, view.getWidth() * 0.3f, view.getHeight() * 0.5f);
        touch(ar, MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, view.getHeight() * 0.5f);
        touch(ar, MotionEvent.ACTION_MOVE, view.getWidth() * 0.7f, view.getHeight() * 0.5f);
        touch(ar, MotionEvent.ACTION_UP, view.getWidth() * 0.7f, view.getHeight() * 0.5f);
    }

    /** What the scene shows: the points of lines and the arrows and objects, of enabled anchors. */
    private static int shown(ArActivity ar) {
        // Only enabled top-level nodes count, so a disabled anchor adds nothing even if it still
        // has children; tests expect 2 per drawn line (one line gives 2, two give 4) and 1 per
        // arrow.
        int count = 0;
        for (Node anchor : scene(ar).getScene().getChildren()) {
            if (anchor.isEnabled()) {
                count += anchor.getChildren().size();
            }
        }
        return count;
    }

    @Test
    public void openingArStreamsTheArViewToTheCallInsteadOfTheCamera() throws Exception {
        Host host = new Host();
        ArActivity ar = openAr(host);
        // The activity itself must answer on the device node by replacing "open" with "opened".
        assertTrue(host.waitFor(() -> host.read(device()).contains("\"status\":\"opened\""), 3000));
        Context context = RuntimeEnvironment.getApplication();
        SessionInfo info = SessionInfo.getInstance();
        // Holders for values set inside the listener and the stats callback, which a lambda or
        // anonymous class can only reach through effectively final references.
        AtomicInteger bytes = new AtomicInteger();
        String[] watched = new String[1];
        // A second Session built from the same API key and session id stands in for the remote
        // viewer of the call.
        Session remote = new Session.Builder(context, info.getOtApiKey(), info.getOtSession()).build();
        remote.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
            }

            @Override
            public void onDisconnected(Session session) {
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                watched[0] = stream.getName();
                Subscriber subscriber = new Subscriber.Builder(context, stream).build();
                subscriber.setVideoStatsListener((SubscriberKit s, SubscriberKit.SubscriberVideoStats stats) -> bytes.set(stats.videoBytesReceived));
                // Here "session" is the listener's parameter, the remote Session, not the
                // statically imported session() helper.
                session.subscribe(subscriber);
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
            }

            @Override
            public void onError(Session session, OpentokError error) {
            }
        });
        remote.connect("T1==" + info.getOtSession() + ":expert");
        // Received video bytes above zero show that frames actually reached the remote subscriber,
        // not just that a stream was announced.
        assertTrue(host.waitFor(() -> bytes.get() > 0, 5000));
        assertEquals("publisher", watched[0]);
        // Identity check: the call's publisher must use the very capturer object ArActivity holds,
        // not an equal copy.
        assertTrue(ChatSession.publisher.getCapturer() == ArActivity.videoCapturer);
    }

    @Test
    public void aFingerOnASurfaceDrawsALineAndWritesIt() throws Exception {
        Host host = new Host();
        ArActivity ar = openAr(host);
        String id = ar.currentLineId;
        drawLine(ar);
        // The info record must match exactly, with both flags true and no other fields.
        assertTrue(host.waitFor(() -> host.read(drawings() + "info/" + id).equals("{\"done\":true,\"hit\":true}"), 3000));
        String record = host.read(drawings() + "visible/" + id);
        // The record is passed as the failure message so a mismatch prints what was written.
        assertTrue(record, record.contains("\"color\":\"#dc3545\"") && record.contains("\"type\":\"line\"") && record.contains("\"weight\":\"normal\""));
        assertTrue(host.waitFor(() -> shown(ar) == 2, 3000));
        assertFalse(id.equals(ar.currentLineId));
    }

    @Test
    public void anArrowOfThePickedDirectionIsPlacedWhereTheSurfaceIsTapped() throws Exception {
        Host host = new Host();
        ArActivity ar = openAr(host);
        // Opening the arrow panel and picking "up" is checked through the panel's visibility and
        // the activity's arrowResId.
        ar.findViewById(R.id.arrowPickerIcon).performClick();
        assertEquals(View.VISIBLE, ar.findViewById(R.id.arrowPanel).getVisibility());
        ar.findViewById(R.id.upArrow).performClick();
        assertEquals(R.raw.arrowup, ar.arrowResId);
        String id = ar.currentLineId;
        ArSceneView view = scene(ar);
        touch(ar, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(ar, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        // A second arrow before the first is saved is kept apart.
        touch(ar, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() * 0.7f);
        touch(ar, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() * 0.7f);
        // Two taps before any save must give two separate entries, one node each.
        assertTrue(host.waitFor(() -> shown(ar) == 2, 3000));
        assertEquals(2, ar.activeLines.size());
        // The first anchor's first child must already have a loaded renderable.
        assertNotNull(scene(ar).getScene().getChildren().get(0).getChildren().get(0).getRenderable());
        assertTrue(host.waitFor(() -> host.read(drawings() + "info/" + id).equals("{\"done\":true,\"hit\":true}"), 3000));
        // The id only moves on after the first arrow's info record reports done and hit.
        assertTrue(host.waitFor(() -> !id.equals(ar.currentLineId), 3000));
    }

    @Test
    public void thePickedColourAndWeightDrawTheNextLine() throws Exception {
        Host host = new Host();
        ArActivity ar = openAr(host);
        ar.findViewById(R.id.colorPickerIcon).performClick();
        ar.findViewById(R.id.greenCircle).performClick();
        ar.findViewById(R.id.weightPickerIcon).performClick();
        ar.findViewById(R.id.thick).performClick();
        String id = ar.currentLineId;
        drawLine(ar);
        // Green is picked by clicking the colour icon, then greenCircle; thick weight is picked
        // the same way. The next line's record must carry both.
        assertTrue(host.waitFor(() -> host.read(drawings() + "visible/" + id).contains("\"color\":\"#28a745\""), 3000));
        assertTrue(host.read(drawings() + "visible/" + id).contains("\"weight\":\"thick\""));
    }

    @Test
    public void undoRedoAndClearGoThroughTheServerAndTheMicCanBeMuted() throws Exception {
        Host host = new Host();
        ArActivity ar = openAr(host);
        String first = ar.currentLineId;
        drawLine(ar);
        // Read between the two drawings, so it is the id the second line is saved under.
        String second = ar.currentLineId;
        drawLine(ar);
        // Waits for both lines' nodes and for the second record to exist, so undo acts on a saved
        // line.
        assertTrue(host.waitFor(() -> shown(ar) == 4 && !host.read(drawings() + "visible/" + second).equals("null"), 3000));

        ar.findViewById(R.id.undoButton).performClick();
        // Undo must go through the server: the visible record reads "null" and the scene drops
        // back to one line's two nodes.
        assertTrue(host.waitFor(() -> host.read(drawings() + "visible/" + second).equals("null") && shown(ar) == 2, 3000));
        // The undone record moves under deleted/ with its type kept, which is what redo restores
        // from.
        assertTrue(host.read(drawings() + "deleted/" + second).contains("\"type\":\"line\""));
        ar.findViewById(R.id.redoButton).performClick();
        assertTrue(host.waitFor(() -> !host.read(drawings() + "visible/" + second).equals("null") && shown(ar) == 4, 3000));

        ar.findViewById(R.id.clearButton).performClick();
        // Clear removes the whole visible node, not just the last line, and every node leaves the
        // scene.
        assertTrue(host.waitFor(() -> host.read(drawings() + "visible").equals("null") && shown(ar) == 0, 3000));
        assertEquals("null", host.read(drawings() + "visible/" + first));

        ar.findViewById(R.id.mutePublisher).performClick();
        assertFalse(ChatSession.publisher.getPublishAudio());
        assertTrue(ChatRoomActivity.publisherMuted);
        // With the publisher set to null, the second click must still switch the muted flag back.
        ChatSession.publisher = null;
        ar.findViewById(R.id.mutePublisher).performClick();
        assertFalse(ChatRoomActivity.publisherMuted);
    }

    @Test
    public void leavingTheAppClosesArAndItsStream() throws Exception {
        Host host = new Host();
        openAr(host);
        // Counted after AR is open, so the expected value after leaving is exactly one fewer.
        int open = Host.openStreams();
        host.leaveApp();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity && Host.openStreams() == open - 1, 3000));
    }

    @Test
    public void undoWithNothingDrawnDoesNothing() throws Exception {
        Host host = new Host();
        ArActivity ar = openAr(host);
        ar.findViewById(R.id.undoButton).performClick();
        ar.findViewById(R.id.redoButton).performClick();
        // Gives any write time to happen before checking that nothing was written under ar_plus at
        // all.
        host.pump(500);
        assertTrue(host.current() == ar);
        assertEquals("null", host.read(session() + "ar_plus"));
    }

    @Test
    public void remoteLinesArrowsAndObjectsAreDrawnExtendedRemovedAndCleared() throws Exception {
        Host host = new Host();
        ArActivity ar = openAr(host);
        // Defines the object "pump" with one file pointing at a local OBJ, so the custom record r3
        // can load it; "valve" is never defined.
        host.write(session() + "objects/pump", "{\"key\":\"pump\",\"files\":[{\"name\":\"square.obj\",\"url\":\""
                + new File("src/test/resources/files/square.obj").toURI() + "\"}]}", false);
        host.write(drawings() + "visible", "{\"r1\":{\"add_time\":\"1\",\"color\":\"17a2b8\",\"coordinates\":{\"left\":0.5,\"top\":0.5},\"type\":\"line\",\"weight\":\"normal\"}}", true);
        assertTrue(host.waitFor(() -> ar.activeLines.get("r1") != null && ar.activeLines.get("r1").getStroke() != null, 3000));
        // Updating only r1's coordinates must leave r1 with exactly one node in the scene.
        host.write(drawings() + "visible/r1/coordinates", "{\"left\":0.6,\"top\":0.5}", false);
        assertTrue(host.waitFor(() -> shown(ar) == 1, 3000));
        host.write(drawings() + "visible", "{\"r2\":{\"add_time\":\"2\",\"color\":\"ff9800\",\"coordinates\":{\"left\":0.2,\"top\":0.8},\"type\":\"arrow\",\"type2\":\"arrow-up\",\"weight\":\"normal\"}}", true);
        assertTrue(host.waitFor(() -> shown(ar) == 2, 3000));
        // Remote arrows and objects get the same info record with hit true as local drawings.
        assertTrue(host.waitFor(() -> host.read(drawings() + "info/r2").contains("\"hit\":true"), 3000));
        host.write(drawings() + "visible", "{\"r3\":{\"add_time\":\"3\",\"color\":\"ffffff\",\"coordinates\":{\"left\":0.5,\"top\":0.3},\"type\":\"custom\",\"type2\":\"pump\",\"weight\":\"normal\"}}", true);
        assertTrue(host.waitFor(() -> shown(ar) == 3, 3000));
        assertTrue(host.waitFor(() -> host.read(drawings() + "info/r3").contains("\"hit\":true"), 3000));

        // An object whose record is missing shows the failure view.
        host.write(drawings() + "visible", "{\"r4\":{\"add_time\":\"4\",\"color\":\"ffffff\",\"coordinates\":{\"left\":0.4,\"top\":0.6},\"type\":\"custom\",\"type2\":\"valve\",\"weight\":\"normal\"}}", true);
        // The failure shows as a ViewRenderable on r4's stroke node whose view contains the
        // object_failed text.
        assertTrue(host.waitFor(() -> ar.activeLines.get("r4") != null && ar.activeLines.get("r4").getStroke() != null
                && Host.withText(((ViewRenderable) ar.activeLines.get("r4").getStroke().getNode().getRenderable()).getView(), ar.getString(R.string.object_failed)) != null, 3000));
        // Two records in one message are kept under their own ids.
        host.write(drawings() + "visible", "{\"r5\":{\"add_time\":\"5\",\"color\":\"17a2b8\",\"coordinates\":{\"left\":0.3,\"top\":0.5},\"type\":\"line\",\"weight\":\"normal\"},"
                + "\"r6\":{\"add_time\":\"6\",\"color\":\"17a2b8\",\"coordinates\":{\"left\":0.7,\"top\":0.5},\"type\":\"line\",\"weight\":\"normal\"}}", true);
        // Both ids from one write must appear in activeLines.
        assertTrue(host.waitFor(() -> ar.activeLines.containsKey("r5") && ar.activeLines.containsKey("r6"), 3000));
        host.write(drawings() + "visible/r1", "null", false);
        // Deleting r1 alone must leave 3 nodes shown.
        assertTrue(host.waitFor(() -> shown(ar) == 3, 3000));
        host.write(drawings() + "visible", "null", false);
        // Writing "null" over the whole visible node clears the scene to 0.
        assertTrue(host.waitFor(() -> shown(ar) == 0, 3000));
    }

    @Test
    public void theCloseButtonClosesArThroughTheCallAndTheCameraComesBack() throws Exception {
        Host host = new Host();
        ArActivity ar = openAr(host);
        // The close button is found by its text anywhere in the window, not by id.
        Host.withText(ar.getWindow().getDecorView(), ar.getString(R.string.close_ar)).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 5000));
        // A publisher stream not named "publisher", the name the AR stream had in the first test,
        // shows the camera stream replaced it.
        assertTrue(host.waitFor(() -> ChatRoomActivity.session.getPublisher() != null && ChatRoomActivity.session.getPublisher().getStream() != null
                && !"publisher".equals(ChatRoomActivity.session.getPublisher().getStream().getName()), 5000));
    }

    @Test
    public void afterTheRemoteSideClosesArTheCameraComesBackWithItsTorchOffAndFollowsTheRemoteFlash() throws Exception {
        Host host = new Host();
        LobbyTest.startCall(host);
        String controls = session() + "session_data/devices/u-alice/camera_controls";
        // The device must first advertise its controls as available before remote writes are sent.
        assertTrue(host.waitFor(() -> host.read(controls).contains("\"available\":true"), 3000));
        host.write(controls, "{\"zoom\":{\"status\":2},\"flash\":{\"status\":\"on\"}}", true);
        assertTrue(host.waitFor(() -> ShadowDeviceCamera.previewingParameters().getZoom() == 20
                && Camera.Parameters.FLASH_MODE_TORCH.equals(ShadowDeviceCamera.previewingParameters().getFlashMode()), 3000));
        int open = Host.openStreams();
        host.write(device(), "{\"status\":\"open\"}", true);
        assertTrue(host.waitFor(() -> host.current() instanceof ArActivity, 5000));
        host.write(device(), "{\"status\":\"close\"}", true);
        // Coming back from AR must also reset the advertised controls to flash off and zoom 0,
        // matching the new torch-off preview.
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity && ChatRoomActivity.session.getPublisher() != null
                && ChatRoomActivity.session.getPublisher().getStream() != null && !"publisher".equals(ChatRoomActivity.session.getPublisher().getStream().getName())
                && host.read(controls).equals("{\"flash\":{\"available\":true,\"status\":\"off\"},\"zoom\":{\"available\":true,\"status\":0}}"), 5000));
        assertTrue(host.waitFor(() -> Host.openStreams() == open, 3000));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, ShadowDeviceCamera.previewingParameters().getFlashMode());
        // After the reset, remote writes must again drive the camera: status 1 gives zoom 10 and
        // the torch turns on.
        host.write(controls, "{\"zoom\":{\"status\":1},\"flash\":{\"status\":\"on\"}}", true);
        assertTrue(host.waitFor(() -> ShadowDeviceCamera.previewingParameters().getZoom() == 10
                && Camera.Parameters.FLASH_MODE_TORCH.equals(ShadowDeviceCamera.previewingParameters().getFlashMode()), 3000));
    }
}
