/*
 * Tests the lobby, which lists a user's rooms, waits in a chosen room and hands over to the call
 * once that room's session turns active. join and startCall are the helpers other test classes
 * build on: join logs in through LoginTest.login and taps the first room, and startCall also
 * raises the session-active flag and waits for a call screen whose publisher streams. Shared state
 * lives in the host's data tree, addressed by account, room and user paths, and in singletons such
 * as SessionInfo and ChatRoomActivity.session, which the tests read directly. Neither helper
 * checks the result of its wait, so a failed join shows up in the caller's next assertion.
 */
package com.lanrara.vsight.remoteapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.lanrara.vsight.remoteapp.classes.SessionInfo;
import com.vsight.mobildoctor.R;

import host.Host;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    /** Logs alice in, taps her room and waits until she waits in it. */
    public static LobbyActivity join(Host host) {
        LobbyActivity lobby = LoginTest.login(host, "acme", "alice", "alice-secret");
        ListView rooms = lobby.findViewById(R.id.app_list);
        // Clicks row 0 with a freshly built view for it, as a tap on the first room would.
        rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
        // The lobby's waiting text turning visible marks that the user now waits in the room; the
        // wait allows five seconds.
        host.waitFor(() -> lobby.findViewById(R.id.text_lobby).getVisibility() == View.VISIBLE, 5000);
        return lobby;
    }

    /** Joins alice's room and lets the remote side start the session, which opens the call. */
    public static ChatRoomActivity startCall(Host host) {
        join(host);
        // Writing true to the room's session-active flag plays the remote side starting the
        // session.
        host.write("accounts/acc-1/rooms/room-a/room_data/session/active", "true", false);
        // The call counts as started only once the static session has a publisher with a stream,
        // allowing up to eight seconds, longer than the join wait.
        host.waitFor(() -> host.current() instanceof ChatRoomActivity && ChatRoomActivity.session != null && ChatRoomActivity.session.getPublisher() != null
                && ChatRoomActivity.session.getPublisher().getStream() != null, 8000);
        return host.current(ChatRoomActivity.class);
    }

    @Test
    public void joiningARoomWaitsInItAndTheSessionStartOpensTheCall() throws Exception {
        Host host = new Host();
        LobbyActivity lobby = join(host);
        assertEquals("room-a", SessionInfo.getInstance().getCurrentRoom().getRoomId());
        // While waiting in a room, the lobby hides its room list.
        assertEquals(View.GONE, lobby.findViewById(R.id.app_list).getVisibility());
        // Waiting in the room writes the user's control_time there; the pattern accepts only a
        // whole number of digits.
        assertTrue(host.waitFor(() -> host.read("accounts/acc-1/rooms/room-a/room_data/users/u-alice/control_time").matches("\\d+"), 3000));
        host.write("accounts/acc-1/rooms/room-a/room_data/session/active", "true", false);
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 5000));
    }

    @Test
    public void aRoomThatNoLongerExistsBringsTheListBack() throws Exception {
        Host host = new Host();
        // Marking the user's link to the room as not existing makes the tap fail: a not-found
        // toast appears, and the list stays visible and enabled for another try.
        host.write("accounts/acc-1/users/u-alice/rooms/room-a/exists", "false", false);
        LobbyActivity lobby = LoginTest.login(host, "acme", "alice", "alice-secret");
        ListView rooms = lobby.findViewById(R.id.app_list);
        rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
        assertEquals(lobby.getString(R.string.room_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, rooms.getVisibility());
        assertTrue(rooms.isEnabled());
    }

    @Test
    public void onSmartGlassesAUserWithoutRoomsGetsTheLobby() throws Exception {
        ShadowBuild.setBrand("RealWear");
        Host host = new Host();
        // Writing null clears the user's rooms; on a smart-glasses brand the lobby still opens,
        // with an empty list.
        host.write("accounts/acc-1/users/u-alice/rooms", "null", false);
        LobbyActivity lobby = LoginTest.login(host, "acme", "alice", "alice-secret");
        assertEquals(0, ((ListView) lobby.findViewById(R.id.app_list)).getAdapter().getCount());
    }

    @Test
    public void openedWithARoomItWaitsThereAtOnce() throws Exception {
        Host host = new Host();
        // The first lobby is finished and given time to go before a new one is opened with a
        // Static_Room_Id extra, which waits in that room without a tap.
        join(host).finish();
        host.pump(200);
        LobbyActivity lobby = (LobbyActivity) host.open(new Intent(RuntimeEnvironment.getApplication(), LobbyActivity.class).putExtra("Static_Room_Id", "room-a"));
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.text_lobby).getVisibility());
        host.write("accounts/acc-1/rooms/room-a/room_data/session/active", "true", false);
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 5000));
    }

    @Test
    public void aLoginElsewhereClosesTheApp() throws Exception {
        Host host = new Host();
        LobbyActivity lobby = LoginTest.login(host, "acme", "alice", "alice-secret");
        // A different login_id on the user's record is how a login elsewhere shows; the lobby
        // finishes with that toast.
        host.write("accounts/acc-1/users/u-alice/login_id", "\"elsewhere\"", false);
        assertTrue(host.waitFor(lobby::isFinishing, 3000));
        assertEquals("You are logged in another session", ShadowToast.getTextOfLatestToast());
    }

    /** The timers' threads that run now. */
    private static Set<Thread> timers() {
        // java.util.Timer names its thread with a "Timer-" prefix unless given a name, so this
        // finds the running timer threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void backLeavesTheRoomThenTwiceClosesTheApp() throws Exception {
        Host host = new Host();
        Set<Thread> before = timers();
        LobbyActivity lobby = join(host);
        Set<Thread> poll = timers();
        // The set difference leaves only the timer threads started by the join, and there must be
        // at least one.
        poll.removeAll(before);
        assertFalse(poll.isEmpty());
        lobby.onBackPressed();
        // The first back leaves the room: the user's entry under the room's users reads "null"
        // once removed.
        assertTrue(host.waitFor(() -> host.read("accounts/acc-1/rooms/room-a/room_data/users/u-alice").equals("null"), 3000));
        // The room's poll stops with its thread.
        assertTrue(host.waitFor(() -> poll.stream().noneMatch(Thread::isAlive), 3000));
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.app_list).getVisibility());
        // Back in the list, a second back only warns with a toast, and a third finishes the lobby.
        lobby.onBackPressed();
        assertEquals(lobby.getString(R.string.second_back), ShadowToast.getTextOfLatestToast());
        assertFalse(lobby.isFinishing());
        lobby.onBackPressed();
        assertTrue(lobby.isFinishing());
    }

    @Test
    public void thePreCallTestIsRefusedInARoomAndLogoutForgetsTheLogin() throws Exception {
        Host host = new Host();
        LobbyActivity lobby = join(host);
        // While in a room the pre-call test is refused with a warning; after back leaves the room,
        // the same menu item opens it.
        lobby.onOptionsItemSelected(new RoboMenuItem(R.id.precalltest));
        assertEquals(lobby.getString(R.string.precallwarning), ShadowToast.getTextOfLatestToast());
        lobby.onBackPressed();
        host.pump(100);
        lobby.onOptionsItemSelected(new RoboMenuItem(R.id.precalltest));
        host.pump(100);
        assertTrue(host.current() instanceof PreCallTestActivity);

        // A second Host gives a fresh login for the logout check.
        Host again = new Host();
        LobbyActivity second = LoginTest.login(again, "acme", "alice", "alice-secret");
        second.findViewById(R.id.lobby_logout).performClick();
        again.pump(100);
        assertTrue(again.current() instanceof HomeActivity);
        // The default "x" tells an absent key apart from one set to an empty string: logout must
        // leave the password as empty text.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(second).getString("user_password", "x"));
    }

    @Test
    public void resumingReportsOnlineAndTheVoiceCommands() throws Exception {
        Host host = new Host();
        LoginTest.login(host, "acme", "alice", "alice-secret");
        // The status is stored as JSON, so the string value carries its quotes.
        assertTrue(host.waitFor(() -> host.read("accounts/acc-1/users/u-alice/status/status").equals("\"online\""), 3000));
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.realwear.wearhf.intent.action.UPDATE_HELP_COMMANDS".equals(i.getAction())).reduce((a, b) -> b).get();
        assertTrue(help.getStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS").contains("Pre-call test"));
        assertTrue(HomeActivity.arCoreChecked);
    }
}
