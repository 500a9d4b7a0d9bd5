/*
 * Covers the ways into the app other than the password form, plus the update check that can stop a
 * login. These are a scanned QR login code, the scanner's own options and a join link that signs
 * in a guest. ShadowDeviceCamera feeds text to the scanner, host.open delivers intents as the
 * system would, and host.unresolved collects intents no screen of the app handles, such as the
 * package installer. Each test builds its own Host, except the scanner-options test, which drives
 * the scanner alone. Outcomes are checked in SessionInfo, preferences and the host's data tree.
 */
package com.lanrara.vsight.remoteapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.lanrara.vsight.remoteapp.classes.SessionInfo;
import com.lanrara.vsight.update.CameraSelectorDialog;
import com.lanrara.vsight.update.FormatPickerDialog;
import com.vsight.mobildoctor.R;

import host.Host;
import host.ShadowDeviceCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherLoginsTest {

    /**
     * Taps the QR button on the launched screen and pumps briefly; the lookup gives null if the
     * scanner did not come up.
     */
    private static FullScannerActivity scanQr(Host host) {
        host.launch().findViewById(R.id.qr_button).performClick();
        host.pump(100);
        return host.current(FullScannerActivity.class);
    }

    @Test
    public void aScannedLoginCodeSignsInAndIsKept() throws Exception {
        Host host = new Host();
        scanQr(host);
        // A semicolon-separated login code signs in, and its third field is kept under qrKey for
        // later starts.
        ShadowDeviceCamera.holdInFront("acme;alice;qr-alice-7;3");
        assertTrue(host.waitFor(() -> host.current() instanceof LobbyActivity, 5000));
        assertEquals("u-alice", SessionInfo.getInstance().getUserId());
        assertEquals("qr-alice-7", android.preference.PreferenceManager.getDefaultSharedPreferences(host.current()).getString("qrKey", ""));
    }

    @Test
    public void aCodeThatIsNoLoginCodeShowsAMessage() throws Exception {
        Host host = new Host();
        scanQr(host);
        // Text that is not in the login-code form sends the user back to the login screen with the
        // invalid-QR toast.
        ShadowDeviceCamera.holdInFront("https://example.org/menu");
        assertTrue(host.waitFor(() -> host.current() instanceof HomeActivity, 3000));
        assertTrue(host.waitFor(() -> host.current().getString(R.string.invalid_qr).equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    @Test
    public void theScannerTogglesFlashAndFocusPicksFormatsAndCameraAndKeepsThemOnRotation() {
        // The scanner is built without a Host through the full create, start and resume cycle, so
        // its menu can be driven by hand.
        ActivityController<FullScannerActivity> controller = Robolectric.buildActivity(FullScannerActivity.class).setup();
        FullScannerActivity scanner = controller.get();
        RoboMenu menu = new RoboMenu(scanner);
        scanner.onCreateOptionsMenu(menu);
        assertEquals(scanner.getString(R.string.flash_off), menu.findItem(R.id.menu_flash).getTitle());
        // One tap each flips the flash title from flash_off to flash_on and the focus title to
        // auto_focus_off.
        scanner.onOptionsItemSelected(menu.findItem(R.id.menu_flash));
        scanner.onOptionsItemSelected(menu.findItem(R.id.menu_auto_focus));
        assertEquals(scanner.getString(R.string.flash_on), menu.findItem(R.id.menu_flash).getTitle());
        assertEquals(scanner.getString(R.string.auto_focus_off), menu.findItem(R.id.menu_auto_focus).getTitle());

        scanner.onOptionsItemSelected(new RoboMenuItem(R.id.menu_formats));
        // The format picker appears as a fragment only after queued main-looper work runs, so the
        // looper is idled before looking it up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(scanner.getSupportFragmentManager().findFragmentByTag("format_selector"));
        // Picking indices 0 and 2 sets the scanner view to exactly those two ALL_FORMATS entries,
        // in that order.
        scanner.onFormatsSelected(new ArrayList<>(Arrays.asList(0, 2)));
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.findViewById(R.id.content_frame)).getChildAt(0);
        assertEquals(Arrays.asList(ZXingScannerView.ALL_FORMATS.get(0), ZXingScannerView.ALL_FORMATS.get(2)), new ArrayList<>(view.getFormats()));

        scanner.onOptionsItemSelected(new RoboMenuItem(R.id.menu_camera_selector));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(scanner.getSupportFragmentManager().findFragmentByTag("camera_selector"));
        // The camera picker is checked in the same way, then camera 0 is chosen.
        scanner.onCameraSelected(0);

        // recreate plays a rotation; the new scanner must keep flash on and both chosen formats.
        FullScannerActivity rotated = controller.recreate().get();
        RoboMenu rotatedMenu = new RoboMenu(rotated);
        rotated.onCreateOptionsMenu(rotatedMenu);
        assertEquals(rotated.getString(R.string.flash_on), rotatedMenu.findItem(R.id.menu_flash).getTitle());
        ZXingScannerView rotatedView = (ZXingScannerView) ((ViewGroup) rotated.findViewById(R.id.content_frame)).getChildAt(0);
        assertEquals(2, rotatedView.getFormats().size());
    }

    /** Opens the app by the join link, as tapping it does; the lobby joins the link's room by itself. */
    private static LobbyActivity joinByLink(Host host) {
        // The link's query carries the link id and the guest's name; opening it must bring up a
        // lobby already waiting in the link's room.
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("mobildoctor://join?link_id=link-123&name=Visitor")));
        assertTrue(host.waitFor(() -> host.current() instanceof LobbyActivity && host.current().findViewById(R.id.text_lobby).getVisibility() == View.VISIBLE, 5000));
        return host.current(LobbyActivity.class);
    }

    @Test
    public void aLinkJoinsItsRoomAsAGuest() throws Exception {
        Host host = new Host();
        joinByLink(host);
        assertEquals("room-a", SessionInfo.getInstance().getCurrentRoom().getRoomId());
        // A link guest gets a generated id beginning with "guest-", and the name from the link is
        // stored under it as a JSON string.
        assertTrue(SessionInfo.getInstance().getUserId().startsWith("guest-"));
        assertEquals("\"Visitor\"", host.read("accounts/acc-1/users/" + SessionInfo.getInstance().getUserId() + "/name"));
    }

    @Test
    public void aPasswordLoginAfterALinkGuestLoggedOutDoesNotJoinByItself() throws Exception {
        Host host = new Host();
        // The guest logs out from the menu, and the same user then signs in by password; the
        // one-second pump gives any leftover join time to fire, yet the list must still show and
        // the user must not be in the room.
        joinByLink(host).onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        assertTrue(host.waitFor(() -> host.current() instanceof HomeActivity, 3000));
        LobbyActivity lobby = LoginTest.login(host, "acme", "alice", "alice-secret");
        host.pump(1000);
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.app_list).getVisibility());
        assertEquals("null", host.read("accounts/acc-1/rooms/room-a/room_data/users/u-alice"));
    }

    @Test
    public void aLinkGuestWhoseSessionStartsAgainGetsOneCallScreen() throws Exception {
        Host host = new Host();
        joinByLink(host);
        String active = "accounts/acc-1/rooms/room-a/room_data/session/active";
        // The session starts and stops twice; each start must open a call screen and each stop
        // must return to the lobby.
        for (int session = 0; session < 2; session++) {
            host.write(active, "true", false);
            assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 5000));
            host.write(active, "false", false);
            assertTrue(host.waitFor(() -> host.current() instanceof LobbyActivity, 5000));
        }
        host.pump(1000);
        // After things settle, no call screen may be left anywhere in the host's screen stack.
        assertFalse(host.screens().stream().anyMatch(screen -> screen instanceof ChatRoomActivity));
    }

    @Test
    public void onSmartGlassesALinkJoinsItsRoomOnce() throws Exception {
        ShadowBuild.setBrand("RealWear");
        Host host = new Host();
        // Host.openStreams is counted across the whole host, so only the growth during the join is
        // checked.
        int before = Host.openStreams();
        joinByLink(host);
        host.pump(1000);
        // The lobby listens to its login and to its room's session, once each.
        assertTrue(Host.openStreams() <= before + 2);
    }

    @Test
    public void anOldAppDownloadsTheUpdateAndOpensTheInstaller() throws Exception {
        Host host = new Host();
        // A 4096-byte temporary file serves as the update, and its file URI becomes min_url; the
        // test expects this min_version to bring up the update dialog.
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), new byte[4096]);
        host.write("android", "{\"min_version\":\"1.2\",\"min_url\":\"" + apk.toURI() + "\"}", true);
        LoginTest.login(host, "acme", "alice", "alice-secret");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // While the dialog shows, the user stays on the login screen.
        assertTrue(host.current() instanceof HomeActivity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No screen of the app handles the installer intent, so it lands in host.unresolved; the
        // download must sit in the files directory's Download folder with all 4096 bytes.
        assertTrue(host.waitFor(() -> !host.unresolved.isEmpty(), 5000));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, host.unresolved.get(0).getAction());
        assertEquals(4096, new File(host.current().getFilesDir(), "Download/vsight-remote-temp.apk").length());
    }

    @Test
    public void aFailedDownloadSaysSo() throws Exception {
        Host host = new Host();
        // The URL points under the host's base URL at a file that is not there, so the download
        // fails.
        host.write("android", "{\"min_version\":\"2\",\"min_url\":\"" + host.baseUrl + "files/none/app.apk\"}", true);
        LoginTest.login(host, "acme", "alice", "alice-secret");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> "The file could not be downloaded properly.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The failure shows a toast, and no installer intent may follow.
        assertFalse(host.unresolved.stream().anyMatch(i -> Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction())));
    }
}
