/*
 * Covers the login screen the launcher opens and what a login leaves behind. login is the helper
 * every other test class starts from: it fills the three fields, taps login and returns whatever
 * lobby is on top after up to five seconds. The wrong-password test shows that login returns null
 * when no lobby came. Results are checked in SessionInfo, the host's data tree and the default
 * shared preferences, which a later launch reads to log in again.
 */
package com.lanrara.vsight.remoteapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrara.vsight.remoteapp.classes.SessionInfo;
import com.vsight.mobildoctor.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Types the login on the login screen the launcher opens and waits for the lobby. */
    public static LobbyActivity login(Host host, String account, String user, String password) {
        // The launcher's first screen is cast to HomeActivity, so any other first screen throws
        // here.
        HomeActivity home = (HomeActivity) host.launch();
        ((EditText) home.findViewById(R.id.account_name)).setText(account);
        ((EditText) home.findViewById(R.id.username)).setText(user);
        ((EditText) home.findViewById(R.id.password)).setText(password);
        home.findViewById(R.id.login_button).performClick();
        // The wait's result is not checked; the lookup below gives null when no lobby is on top.
        host.waitFor(() -> host.current() instanceof LobbyActivity, 5000);
        return host.current(LobbyActivity.class);
    }

    @Test
    public void theLauncherOpensTheLoginScreenAndEveryScreenOfTheManifestIsTheApps() throws Exception {
        assertTrue(new Host().launch() instanceof HomeActivity);
        Context app = RuntimeEnvironment.getApplication();
        // Every activity the manifest declares must load as a class extending Activity; the screen
        // name is the failure message.
        for (ActivityInfo screen : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            assertTrue(screen.name, Activity.class.isAssignableFrom(Class.forName(screen.name)));
        }
    }

    @Test
    public void passwordLoginListsTheUsersRoomsAndKeepsTheLogin() throws Exception {
        Host host = new Host();
        LobbyActivity lobby = login(host, "acme", "alice", "alice-secret");
        ListView rooms = lobby.findViewById(R.id.app_list);
        assertEquals(1, rooms.getAdapter().getCount());
        // The seeded user has one room, listed by its name.
        assertEquals("Workshop", rooms.getAdapter().getItem(0).toString());
        SessionInfo info = SessionInfo.getInstance();
        assertEquals("u-alice", info.getUserId());
        assertEquals("acc-1", info.getAccountId());
        // The data tree stores login_id as a JSON string, so the quotes are added before
        // comparing.
        assertEquals(host.read("accounts/acc-1/users/u-alice/login_id"), "\"" + info.getLoginId() + "\"");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(lobby);
        // The three preference keys hold the login that the next start uses without typing.
        assertEquals("acme", prefs.getString("account_name", ""));
        assertEquals("alice", prefs.getString("username", ""));
        assertEquals("alice-secret", prefs.getString("user_password", ""));
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        Host host = new Host();
        HomeActivity home = (HomeActivity) host.launch();
        ((EditText) home.findViewById(R.id.account_name)).setText("acme");
        ((EditText) home.findViewById(R.id.username)).setText("alice");
        // The password field is left empty, so the click must stop with a toast before anything is
        // sent.
        home.findViewById(R.id.login_button).performClick();
        host.pump(500);
        assertEquals(home.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        // Nothing was written: the user's login_id still reads as "null".
        assertEquals("null", host.read("accounts/acc-1/users/u-alice/login_id"));
        assertTrue(host.current() instanceof HomeActivity);
    }

    @Test
    public void aWrongPasswordShowsTheServersRefusal() throws Exception {
        Host host = new Host();
        // The server refuses the login, so no lobby comes up, login returns null, and the server's
        // message is shown as a toast.
        assertEquals(null, login(host, "acme", "alice", "wrong"));
        assertEquals("Wrong account, user name or password", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof HomeActivity);
    }

    @Test
    public void theNextStartLogsInWithTheSavedLogin() throws Exception {
        Host host = new Host();
        LobbyActivity lobby = login(host, "acme", "bob", "bob-secret");
        // Finishing the lobby and launching again starts the app as if new, and the saved login
        // signs in without any typing.
        lobby.finish();
        host.pump(100);
        host.launch();
        assertTrue(host.waitFor(() -> host.current() instanceof LobbyActivity, 5000));
        assertEquals("u-bob", SessionInfo.getInstance().getUserId());
    }
}
