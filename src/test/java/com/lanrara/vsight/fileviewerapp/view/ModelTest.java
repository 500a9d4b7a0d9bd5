/*
 * Drives the 3D model viewer under Robolectric. Each test shares a model file through
 * ImageTest.share and waits for this user's status entry under the collaboration path to report
 * success or failure. It then checks the renderer's camera, the activity in front or the
 * open-stream count. Camera checks go through the camera and distance helpers, so they test the
 * pose reached after shared controls, button clicks or touch events.
 */
package com.lanrara.vsight.fileviewerapp.view;

import static com.lanrara.vsight.fileviewerapp.view.ImageTest.collaboration;
import static com.lanrara.vsight.fileviewerapp.view.ImageTest.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lanrara.vsight.fileviewerapp.firebase.Camera;
import com.lanrara.vsight.remoteapp.activities.ChatActivity;
import com.lanrara.vsight.remoteapp.activities.ChatRoomActivity;
import com.vsight.mobildoctor.R;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Shares the COLLADA triangle as a "model" file and waits up to 5 s for the status entry to
     * contain "succeeded". It then pumps 300 ms more before returning, so callers read the camera
     * only after that extra time has run.
     */
    private static ModelActivity shareModel(Host host) {
        ModelActivity viewer = share(host, new File("src/test/resources/files/triangle.dae"), "model", ModelActivity.class);
        assertTrue(host.waitFor(() -> host.read(collaboration() + "status/u-alice").contains("succeeded"), 5000));
        host.pump(300);
        return viewer;
    }

    private static Camera camera(ModelActivity viewer) {
        return viewer.getModelView().getModelRenderer().getCamera();
    }

    /**
     * Euclidean distance from the camera position to its target. Zooming changes it, while the
     * drag in the touch test moves posX and leaves it at 7, so the tests use it to tell zooming
     * from turning.
     */
    private static float distance(Camera camera) {
        float x = camera.posX - camera.targetX, y = camera.posY - camera.targetY, z = camera.posZ - camera.targetZ;
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    @Test
    public void aSharedModelLoadsAndKeepsTheRestPoseUntilControlsCome() throws Exception {
        Host host = new Host();
        ModelActivity viewer = shareModel(host);
        assertTrue(viewer.getModelLoader().loaded);
        // Rest pose: 7 from the target, with posX 0 and posZ 6.
        assertEquals(7f, distance(camera(viewer)), 0.001f);
        assertEquals(0f, camera(viewer).posX, 0.001f);
        assertEquals(6f, camera(viewer).posZ, 0.001f);
    }

    @Test
    public void aFileThatDoesNotParseReportsFailureAndCloses() throws Exception {
        Host host = new Host();
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.obj");
        Files.write(broken.toPath(), "this is no model\n".getBytes());
        share(host, broken, "model", ModelActivity.class);
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 5000));
        assertTrue(ShadowToast.showedToast("File could not be rendered"));
        assertTrue(host.read(collaboration() + "status/u-alice").contains("failed"));
    }

    @Test
    public void theSharedCameraTurnsZoomsRevertsAndCloses() throws Exception {
        Host host = new Host();
        ModelActivity viewer = shareModel(host);
        Camera camera = camera(viewer);
        // One controls write carries both angles, a zoom ratio of 1.44 and revert token "r0". The
        // camera must end about 5.8 from its target and away from posX 0.
        host.write(collaboration() + "controls", "{\"final_polar_angle\":0.8711277,\"final_azimuthal_angle\":0.3,\"zoom_ratio\":1.44,\"revert\":\"r0\"}", true);
        assertTrue(host.waitFor(() -> Math.abs(distance(camera) - 5.8f) < 0.01f, 3000));
        assertTrue(Math.abs(camera.posX) > 0.5f);
        // A different revert token ("r1" after "r0") brings the camera back to the rest pose: posX
        // 0 and distance 7.
        host.write(collaboration() + "controls", "{\"revert\":\"r1\"}", true);
        assertTrue(host.waitFor(() -> Math.abs(camera.posX) < 0.001f && Math.abs(distance(camera) - 7f) < 0.01f, 3000));
        // A close control finishes the viewer and returns to the chat room.
        host.write(collaboration() + "controls", "{\"close\":true}", true);
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 3000));
    }

    @Test
    public void theButtonsAndTouchesMoveTheCamera() throws Exception {
        Host host = new Host();
        ModelActivity viewer = shareModel(host);
        Camera camera = camera(viewer);
        // Buttons are found by their index among the model view's parent's children, so reordering
        // the layout changes which control each index clicks.
        ViewGroup layout = (ViewGroup) viewer.getModelView().getParent();
        // Child 1 brings the camera from 7 to 6.7 from its target and child 2 undoes it. Child 4
        // turns it sideways and child 3 brings posX back to 0.
        layout.getChildAt(1).performClick();
        assertEquals(6.7f, distance(camera), 0.001f);
        layout.getChildAt(2).performClick();
        assertEquals(7f, distance(camera), 0.001f);
        layout.getChildAt(4).performClick();
        assertTrue(camera.posX > 0.5f);
        layout.getChildAt(3).performClick();
        assertEquals(0f, camera.posX, 0.001f);

        ModelView view = viewer.getModelView();
        long t = SystemClock.uptimeMillis();
        // A one-finger drag of 100 px to the right orbits the camera to posX below -1, while its
        // distance stays 7.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 100, 0));
        assertTrue(camera.posX < -1f);
        assertEquals(7f, distance(camera), 0.001f);

        // The second pointer gets id 1 so the two fingers are distinct. Its down action carries
        // pointer index 1 in the bits above ACTION_POINTER_INDEX_SHIFT.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 100));
        // Widening the spread between the fingers from 100 to 200 px brings the camera from 7 to 6
        // from its target.
        view.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, fingers, 200));
        assertEquals(6f, distance(camera), 0.01f);
    }

    /** Two fingers at x = 100 and x = 100 + spread. */
    private static MotionEvent pinch(long time, int action, MotionEvent.PointerProperties[] fingers, float spread) {
        MotionEvent.PointerCoords first = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords second = new MotionEvent.PointerCoords();
        first.x = 100;
        first.y = 100;
        second.x = 100 + spread;
        second.y = 100;
        // Both fingers keep y = 100, so only the horizontal spread differs between calls. The
        // overload takes pointer count 2, zero meta and button state, precision 1, and zero device
        // id, edge flags, source and flags.
        return MotionEvent.obtain(time, time, action, 2, fingers, new MotionEvent.PointerCoords[]{first, second}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void leavingTheAppClosesTheViewerAndItsStream() throws Exception {
        Host host = new Host();
        shareModel(host);
        // The count is taken after sharing, so the check requires the model viewer to close
        // exactly one stream when the app is left.
        int open = Host.openStreams();
        host.leaveApp();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity && Host.openStreams() == open - 1, 3000));
    }

    @Test
    public void theChatOpensOverTheViewerBackIsIgnoredAndTheVoiceCommandIsListed() throws Exception {
        Host host = new Host();
        ModelActivity viewer = shareModel(host);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast carries the help-commands list, and its first entry must be the
        // open-chat string.
        assertEquals(viewer.getString(R.string.open_chat), broadcasts.get(broadcasts.size() - 1).getStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS").get(0));
        // Back is ignored: the viewer stays in front.
        host.back();
        assertTrue(host.current() == viewer);
        ((ViewGroup) viewer.getModelView().getParent()).getChildAt(5).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatActivity, 3000));
        host.back();
        assertTrue(host.waitFor(() -> host.current() == viewer, 3000));
        assertFalse(viewer.isFinishing());
    }
}
