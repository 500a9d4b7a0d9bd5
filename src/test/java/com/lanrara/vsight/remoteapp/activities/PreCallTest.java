/*
 * Tests the pre-call test screen, which checks permissions, network and a trial session, then
 * rates the connection from its stats. open logs in, picks the lobby's menu entry and returns the
 * screen, and info reads the line where the screen reports its stage and verdict. Each test
 * presses start and then takes away one input: camera info, a permission, the active network or
 * the session credentials in the server's seed data. It checks which hardware, connection or
 * quality mark turns visible and what text appears. The last test covers back while running and
 * leaving the app mid-run.
 */
package com.lanrara.vsight.remoteapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.vsight.mobildoctor.R;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import standin.server.RemoteServer;

@RunWith(RobolectricTestRunner.class)
public class PreCallTest {
    /**
     * The grant arrays passed to onRequestPermissionsResult line up with this list by index, so a
     * denial at index 1 refuses the camera.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /** Opens the pre-call test from the lobby's menu, as the user does. */
    static PreCallTestActivity open(Host host) {
        LobbyActivity lobby = LoginTest.login(host, "acme", "alice", "alice-secret");
        lobby.onOptionsItemSelected(new RoboMenuItem(R.id.precalltest));
        // The menu opens the screen only after queued work runs, hence the pump before the lookup.
        host.pump(500);
        return host.current(PreCallTestActivity.class);
    }

    private static String info(PreCallTestActivity test) {
        return ((TextView) test.findViewById(R.id.current_info)).getText().toString();
    }

    @Test
    public void aTestRunsThroughEveryStageToAVerdictFromTheStats() throws Exception {
        Host host = new Host();
        PreCallTestActivity test = open(host);
        test.findViewById(R.id.startButton).performClick();
        // While a run is in progress, the start button's label reads in_progress.
        assertEquals(test.getString(R.string.in_progress), ((TextView) test.findViewById(R.id.startButton)).getText().toString());
        // A full run is allowed thirty seconds to reach a verdict line that begins with the
        // excellent title.
        assertTrue(host.waitFor(() -> info(test).startsWith(test.getString(R.string.excellent_title)), 30000));
        assertEquals(View.VISIBLE, test.findViewById(R.id.test_hardware_ok).getVisibility());
        assertEquals(View.VISIBLE, test.findViewById(R.id.test_connection_ok).getVisibility());
        assertEquals(View.VISIBLE, test.findViewById(R.id.test_quality_ok).getVisibility());
        // The bandwidth text must be a number of at least four digits followed by " kbps".
        assertTrue(((TextView) test.findViewById(R.id.bandWithInfo)).getText().toString().matches("\\d{4,} kbps"));
    }

    @Test
    public void withoutCameraFramesOnlyVoiceIsRated() throws Exception {
        // Camera info is cleared before and after the Host is built, so no camera is listed when
        // the run starts.
        ShadowCamera.clearCameraInfo();
        Host host = new Host();
        ShadowCamera.clearCameraInfo();
        PreCallTestActivity test = open(host);
        test.findViewById(R.id.startButton).performClick();
        assertTrue(host.waitFor(() -> info(test).startsWith(test.getString(R.string.not_good_title)), 35000));
        // Without camera frames the verdict is the not-good title followed by a colon, a space and
        // the voice-only body.
        assertEquals(test.getString(R.string.not_good_title) + ": " + test.getString(R.string.voice_only_body), info(test));
        assertTrue(((TextView) test.findViewById(R.id.receivedFrameInfo)).getText().toString().matches("\\d{3,} kbps"));
    }

    @Test
    public void aRefusedPermissionEndsTheTestAsAHardwareFailure() throws Exception {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        // The camera permission is denied, and after start the pump of 1.5 seconds gives the
        // screen time to ask for permissions.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        PreCallTestActivity test = open(host);
        test.findViewById(R.id.startButton).performClick();
        host.pump(1500);
        // With the rationale flag set, the screen asks again instead of offering the settings,
        // unlike the next test, which leaves the flag unset.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        test.onRequestPermissionsResult(124, PERMISSIONS, new int[]{0, PackageManager.PERMISSION_DENIED, 0});
        assertEquals(View.VISIBLE, test.findViewById(R.id.test_hardware_fail).getVisibility());
        assertEquals(test.getString(R.string.rationale_ask_again), info(test));
        // Once the run has failed, back finishes the screen.
        test.onBackPressed();
        assertTrue(test.isFinishing());
    }

    @Test
    public void aPermanentlyRefusedPermissionOffersTheSettings() throws Exception {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        PreCallTestActivity test = open(host);
        test.findViewById(R.id.startButton).performClick();
        host.pump(1500);
        test.onRequestPermissionsResult(124, PERMISSIONS, new int[]{0, PackageManager.PERMISSION_DENIED, 0});
        assertEquals(test.getString(R.string.title_settings_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.VISIBLE, test.findViewById(R.id.test_hardware_fail).getVisibility());
    }

    @Test
    public void withoutNetworkTheSessionFails() throws Exception {
        Host host = new Host();
        PreCallTestActivity test = open(host);
        // A null active network makes the run stop with the internet warning and the
        // connection-fail mark.
        shadowOf((ConnectivityManager) test.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        test.findViewById(R.id.startButton).performClick();
        assertTrue(host.waitFor(() -> info(test).equals(test.getString(R.string.internet_warning)), 5000));
        assertEquals(View.VISIBLE, test.findViewById(R.id.test_connection_fail).getVisibility());
    }

    @Test
    public void anSdkErrorEndsTheTestWithItsMessage() throws Exception {
        Path seed = Files.createTempFile("seed", ".json");
        // A copy of the seed with every occurrence of that text removed leads the SDK to report
        // invalid session credentials, as the assertion expects.
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/standin/server/seed.json"))).replace("47000001", "").getBytes());
        RemoteServer server = new RemoteServer(0, seed.toString());
        // start returns the port the server listens on, which forms the base URL the Host talks
        // to.
        Host host = new Host(server, "http://127.0.0.1:" + server.start() + "/");
        PreCallTestActivity test = open(host);
        test.findViewById(R.id.startButton).performClick();
        assertTrue(host.waitFor(() -> info(test).equals("Invalid session credentials"), 8000));
        // An SDK error ends the run on the quality stage, with the SDK's own message as the info
        // text.
        assertEquals(View.VISIBLE, test.findViewById(R.id.test_quality_fail).getVisibility());
    }

    @Test
    public void backIsIgnoredWhileRunningAndLeavingStopsTheTest() throws Exception {
        Host host = new Host();
        PreCallTestActivity test = open(host);
        test.findViewById(R.id.startButton).performClick();
        // Back is ignored while a run is going; leaving the app stops the run with user_stopped,
        // and after return back leads to the lobby.
        host.back();
        assertFalse(test.isFinishing());
        host.leaveApp();
        assertEquals(test.getString(R.string.user_stopped), info(test));
        host.returnToApp();
        host.back();
        host.pump(100);
        assertTrue(host.current() instanceof LobbyActivity);
    }
}
