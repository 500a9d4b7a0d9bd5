/*
 * Robolectric tests of the call screen itself. They cover its fragments and views, the offline
 * alert, camera and battery reporting, camera swap, mute and participant paging, and ways a call
 * ends: end button, double back, session end, login elsewhere, a stopped server and leaving the
 * app. remoteJoins adds OpenTok participants who publish video into the same session, and
 * controls() builds the device's session_data path. Most tests start with LobbyTest.startCall; two
 * begin with LobbyTest.join and set the room's session flag themselves.
 */
package com.lanrara.vsight.remoteapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanrara.vsight.capture.BitmapVideoCapturer;
import com.lanrara.vsight.remoteapp.classes.ChatSession;
import com.lanrara.vsight.remoteapp.classes.SessionInfo;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.vsight.mobildoctor.R;

import host.Host;
import host.ShadowDeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /** A remote participant joins the call's OpenTok session and publishes a video. */
    static Session remoteJoins(String name) {
        Context context = RuntimeEnvironment.getApplication();
        SessionInfo info = SessionInfo.getInstance();
        Session remote = new Session.Builder(context, info.getOtApiKey(), info.getOtSession()).build();
        remote.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                // Publishing waits for onConnected because a Session can only publish after it has
                // connected.
                session.publish(new Publisher.Builder(context).name(name).capturer(new BitmapVideoCapturer(context)).build());
            }

            @Override
            public void onDisconnected(Session session) {
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
            }

            @Override
            public void onError(Session session, OpentokError error) {
            }
        });
        remote.connect("T1==" + info.getOtSession() + ":" + name);
        return remote;
    }

    private static String controls() {
        // Same account, room and session prefix as CallRemoteTest.session(), extended to this
        // device's session_data node.
        return "accounts/acc-1/sessions/room-a/" + SessionInfo.getInstance().getCurrentRoom().getSessionId() + "/session_data/devices/u-alice/";
    }

    @Test
    public void theCallShowsItsFragmentsTheOwnVideoAndAParticipantWhoJoins() throws Exception {
        Host host = new Host();
        ChatRoomActivity call = LobbyTest.startCall(host);
        // All four fragment containers must hold a fragment once the call starts.
        for (int container : new int[]{R.id.fragment_pub_container, R.id.fragment_pub_status_container, R.id.fragment_sub_container, R.id.fragment_sub_quality_container}) {
            assertNotNull(call.getFragmentManager().findFragmentById(container));
        }
        // The publisher's own view must be the first child of the publisherview container.
        assertEquals(ChatRoomActivity.session.getPublisher().getView(), ((ViewGroup) call.findViewById(R.id.publisherview)).getChildAt(0));
        remoteJoins("Expert");
        assertTrue(host.waitFor(() -> ChatRoomActivity.session.getSubscriber() != null, 3000));
        // One joined participant gives the pager exactly one page.
        assertEquals(1, ((ViewPager) call.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Expert", ChatRoomActivity.session.getSubscriber().getStream().getName());
    }

    @Test
    public void withoutNetworkTheAlertLeadsBackToTheLobby() throws Exception {
        Host host = new Host();
        LobbyTest.join(host);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // One disconnected NetworkInfo is set for both mobile and wifi, so neither reports a
        // connection when the session becomes active.
        NetworkInfo offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, offline);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, offline);
        host.write("accounts/acc-1/rooms/room-a/room_data/session/active", "true", false);
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 5000));
        String title = host.current().getString(R.string.internet_fail_title);
        // Picks the alert by its title among all shown dialogs; findFirst().get() throws if no
        // dialog has that title.
        AlertDialog alert = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> title.equals(shadowOf((AlertDialog) d).getTitle().toString())).findFirst().get();
        alert.dismiss();
        assertTrue(host.waitFor(() -> host.current() instanceof LobbyActivity, 3000));
    }

    @Test
    public void theCameraControlsAreAdvertisedAndTheCameraFollowsWhatComesBack() throws Exception {
        Host host = new Host();
        ChatRoomActivity call = LobbyTest.startCall(host);
        // Exact JSON: both controls advertised as available, flash off and zoom 0.
        assertTrue(host.waitFor(() -> host.read(controls() + "camera_controls").equals(
                "{\"flash\":{\"available\":true,\"status\":\"off\"},\"zoom\":{\"available\":true,\"status\":0}}"), 3000));
        call.findViewById(R.id.zoomIn).performClick();
        // Each button press is checked on the shadow camera's preview parameters: zoomIn gives 10,
        // and the voice_zoom button tagged "4" gives 30.
        assertTrue(host.waitFor(() -> ShadowDeviceCamera.previewingParameters().getZoom() == 10, 3000));
        call.findViewById(R.id.flash).performClick();
        assertTrue(host.waitFor(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(ShadowDeviceCamera.previewingParameters().getFlashMode()), 3000));
        Button level4 = call.findViewById(R.id.voice_zoom).findViewWithTag("4");
        level4.performClick();
        assertTrue(host.waitFor(() -> ShadowDeviceCamera.previewingParameters().getZoom() == 30, 3000));
        // A remote write of zoom 0 and flash off must take back both local changes.
        host.write(controls() + "camera_controls", "{\"zoom\":{\"available\":true,\"status\":0},\"flash\":{\"available\":true,\"status\":\"off\"}}", true);
        assertTrue(host.waitFor(() -> ShadowDeviceCamera.previewingParameters().getZoom() == 0
                && Camera.Parameters.FLASH_MODE_OFF.equals(ShadowDeviceCamera.previewingParameters().getFlashMode()), 3000));
    }

    @Test
    public void swapMuteParticipantsAndTapWorkTheirViews() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Host host = new Host();
        // Front camera info is added as id 1 after the Host exists but before the call opens a
        // camera, so swapping can open it.
        ShadowCamera.addCameraInfo(1, front);
        ChatRoomActivity call = LobbyTest.startCall(host);
        call.findViewById(R.id.swapCamera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        call.findViewById(R.id.mutePublisher).performClick();
        assertTrue(ChatRoomActivity.publisherMuted);
        assertFalse(ChatRoomActivity.session.getPublisher().getPublishAudio());

        remoteJoins("First");
        remoteJoins("Second");
        // Both participants must be subscribed before paging.
        assertTrue(host.waitFor(() -> ChatRoomActivity.session.getSubscribers().size() == 2, 3000));
        // From index 0, next gives index 1, the second joiner.
        call.nextParticipant(null);
        assertEquals(1, ChatRoomActivity.session.getCurrentIndex());
        assertEquals("Second", ChatRoomActivity.session.getSubscriber().getStream().getName());
        call.findViewById(R.id.subscriberAudio).performClick();
        assertFalse(ChatRoomActivity.session.getSubscriber().getSubscribeToAudio());
        call.lastParticipant(null);
        assertTrue(ChatRoomActivity.session.getSubscriber().getSubscribeToAudio());

        // After 6000 ms the publisher controls are GONE; a tap on the publisher view shows both
        // control sets again.
        host.pump(6000);
        assertEquals(View.GONE, call.findViewById(R.id.publisher_controls).getVisibility());
        call.findViewById(R.id.publisherview).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.publisher_controls).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.subscriber_controls).getVisibility());
    }

    private static void battery(int level, int status) {
        // Sticky, so the current battery state stays available to a receiver registered after the
        // broadcast.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void batteryChangesAreWrittenAlsoAfterTheChatWasOpened() throws Exception {
        Host host = new Host();
        ChatRoomActivity call = LobbyTest.startCall(host);
        battery(42, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(host.waitFor(() -> host.read(controls() + "device_status/battery").equals("{\"available\":true,\"level\":42,\"charging\":true}"), 3000));
        call.findViewById(R.id.openChat).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatActivity, 3000));
        // Going to the chat and back checks that battery updates still arrive after the call
        // screen resumes.
        host.back();
        assertTrue(host.waitFor(() -> host.current() == call, 3000));
        battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(host.waitFor(() -> host.read(controls() + "device_status/battery").equals("{\"available\":true,\"level\":40,\"charging\":false}"), 3000));
    }

    @Test
    public void endingTheCallAsksThenReturnsToTheLobby() throws Exception {
        Host host = new Host();
        ChatRoomActivity call = LobbyTest.startCall(host);
        call.findViewById(R.id.endCall).performClick();
        // Ending needs the positive button of the latest alert dialog; afterwards the user's room
        // entry must read "null".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof LobbyActivity, 3000));
        assertTrue(host.waitFor(() -> host.read("accounts/acc-1/rooms/room-a/room_data/users/u-alice").equals("null"), 3000));
    }

    @Test
    public void backTwiceLeavesTheCall() throws Exception {
        Host host = new Host();
        LobbyTest.startCall(host);
        host.back();
        // The first back only shows the second_back toast; the second leaves the call.
        assertEquals(host.current().getString(R.string.second_back), ShadowToast.getTextOfLatestToast());
        host.back();
        assertTrue(host.waitFor(() -> host.current() instanceof LobbyActivity, 3000));
    }

    @Test
    public void whenTheSessionEndsTheLobbyWaitsInTheSameRoom() throws Exception {
        Host host = new Host();
        LobbyTest.startCall(host);
        host.write("accounts/acc-1/rooms/room-a/room_data/session/active", "false", false);
        assertTrue(host.waitFor(() -> host.current() instanceof LobbyActivity, 3000));
        // The lobby shows its waiting text, and setting the flag true again reopens the call in
        // the same room.
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.text_lobby).getVisibility());
        host.write("accounts/acc-1/rooms/room-a/room_data/session/active", "true", false);
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 5000));
    }

    @Test
    public void aLoginElsewhereEndsTheCallAndClosesTheApp() throws Exception {
        Host host = new Host();
        ChatRoomActivity call = LobbyTest.startCall(host);
        // A new login posted for the same account while the call runs.
        host.post("login", "account_name=acme&username=alice&password=alice-secret");
        // Each of the app's streams may be the first to see it; the notice comes from whichever
        // runs first, so only the outcome is certain.
        assertTrue(host.waitFor(() -> call.isFinishing() && host.current() == null, 5000));
    }

    @Test
    public void aBrokenStreamEndsTheCall() throws Exception {
        Host host = new Host();
        ChatRoomActivity call = LobbyTest.startCall(host);
        // Stopping the Host's server is enough to make the call finish within the wait.
        host.server.stop();
        assertTrue(host.waitFor(call::isFinishing, 3000));
    }

    @Test
    public void aBrokenStreamEndsTheCallAlsoBeforeTheSessionHasPublished() throws Exception {
        Host host = new Host();
        ChatRoomActivity call = LobbyTest.startCall(host);
        // Same as the previous test but with ChatSession.publisher cleared first, so ending must
        // not depend on it.
        ChatSession.publisher = null;
        host.server.stop();
        assertTrue(host.waitFor(call::isFinishing, 3000));
    }

    @Test
    public void aCallShowsItsNotificationAndLeavingTheAppEndsIt() throws Exception {
        Host host = new Host();
        ChatRoomActivity call = LobbyTest.startCall(host);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Exactly one notification while the call runs and none after leaving; the battery
        // receiver must be unregistered, and the user's room entry must read "null".
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        host.leaveApp();
        assertTrue(call.isFinishing());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver == ChatRoomActivity.batteryReceiver));
        assertTrue(host.waitFor(() -> host.read("accounts/acc-1/rooms/room-a/room_data/users/u-alice").equals("null"), 3000));
    }
}
