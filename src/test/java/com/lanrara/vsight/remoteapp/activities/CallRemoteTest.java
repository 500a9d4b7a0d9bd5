/*
 * Robolectric tests of how the call screen answers the remote side, which reaches it through
 * writes under the session path: log entries, annotation nodes and the device's arkit node. Some
 * tests also check what the screen writes back, such as uploaded snapshots and their log entries.
 * session() and log() are public helpers that ArTest and others reuse. session() reads
 * SessionInfo's current room, so it is only called once a test has joined or started a call.
 */
package com.lanrara.vsight.remoteapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.lanrara.vsight.fileviewerapp.view.ModelActivity;
import com.lanrara.vsight.remoteapp.classes.SessionInfo;
import com.vsight.mobildoctor.R;

import host.Host;
import host.ShadowDisplaySurfaceView;

import java.io.File;
import java.net.URL;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class CallRemoteTest {
    /**
     * File URI of a drawable from the app's own resources, used as the clip URL in voice-command
     * tests; the cached copy is expected as voicecommand/chat.png, keeping the URL's file name.
     */
    private static final String PNG = new File("src/main/res/drawable/chat.png").toURI().toString();

    public static String session() {
        // Fixed account and room segments plus the current session id, ending in a slash so
        // callers append child keys directly.
        return "accounts/acc-1/sessions/room-a/" + SessionInfo.getInstance().getCurrentRoom().getSessionId() + "/";
    }

    /** The remote side adds a line to the session's log. */
    public static void log(Host host, String key, String json) {
        // Each entry goes under logs/ with the given key, such as "-r1", so several entries in one
        // test must use distinct keys.
        host.write(session() + "logs/" + key, json, false);
    }

    @Test
    public void theSnapshotButtonUploadsTheCameraFrameAndLogsIt() throws Exception {
        Host host = new Host();
        ChatRoomActivity call = LobbyTest.startCall(host);
        call.findViewById(R.id.snapshot).performClick();
        // A snapshot from the button must produce a file record with a url and a log entry typed
        // file/screenshot with auto_open true.
        assertTrue(host.waitFor(() -> host.read(session() + "files").contains("url"), 5000));
        assertTrue(host.read(session() + "logs").contains("\"type\":\"file\",\"type2\":\"screenshot\""));
        assertTrue(host.read(session() + "logs").contains("\"auto_open\":true"));
        // The greedy leading .* makes the regex take the last "url" value in the files JSON; the
        // whole string is replaced by that capture.
        String url = host.read(session() + "files").replaceAll(".*\"url\":\"([^\"]+)\".*", "$1");
        byte[] jpeg = new URL(url).openStream().readAllBytes();
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the uploaded bytes are a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void aSnapshotRequestForThisDeviceIsAnsweredAndOneForAnotherIsNot() throws Exception {
        Host host = new Host();
        LobbyTest.startCall(host);
        // A request whose content names a different device id must produce no file during the 1500
        // ms pump.
        log(host, "-r1", "{\"type\":\"request\",\"type2\":\"screenshot\",\"content\":\"u-bob\"}");
        host.pump(1500);
        assertEquals("null", host.read(session() + "files"));
        log(host, "-r2", "{\"type\":\"request\",\"type2\":\"screenshot\",\"content\":\"u-alice\"}");
        assertTrue(host.waitFor(() -> host.read(session() + "files").contains("url"), 5000));
        // A requested snapshot is logged with auto_open false, unlike the button's true.
        assertTrue(host.read(session() + "logs").contains("\"auto_open\":false"));
    }

    @Test
    public void aChatLineGoesToTheHistoryAndTheMessageLine() throws Exception {
        Host host = new Host();
        ChatRoomActivity call = LobbyTest.startCall(host);
        log(host, "-t1", "{\"type\":\"text\",\"content\":\"check the valve\",\"owner_info\":\"Expert\"}");
        TextView line = call.findViewById(R.id.textViewMessageDissapear);
        // The shown line joins owner_info and content as "owner: content".
        assertTrue(host.waitFor(() -> "Expert: check the valve".equals(line.getText().toString()), 3000));
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals(1, ChatActivity.messageAdapter.getItemCount());
    }

    @Test
    public void aReactionShowsItsThumbWithItsOwner() throws Exception {
        Host host = new Host();
        ChatRoomActivity call = LobbyTest.startCall(host);
        log(host, "-x1", "{\"type\":\"request\",\"type2\":\"reaction\",\"content\":\"thumb-down\",\"owner_info\":\"Expert\"}");
        assertTrue(host.waitFor(() -> call.findViewById(R.id.reaction_image).getVisibility() == View.VISIBLE, 3000));
        assertEquals(R.drawable.baseline_thumb_down_white_48dp, shadowOf(((android.widget.ImageView) call.findViewById(R.id.reaction_image)).getDrawable()).getCreatedFromResId());
        assertEquals("Expert", ((TextView) call.findViewById(R.id.reaction_id)).getText().toString());
        // After 2500 ms the reaction must be INVISIBLE, not GONE.
        host.pump(2500);
        assertEquals(View.INVISIBLE, call.findViewById(R.id.reaction_image).getVisibility());
    }

    @Test
    public void aVoiceCommandIsSpokenOrItsClipDownloadedPlayedAndKept() throws Exception {
        // Registered before the Host starts the call, so the speech engine made during the call
        // finds English available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        Host host = new Host();
        LobbyTest.startCall(host);
        // Dereferences the last speech instance so the test stops with a NullPointerException if
        // none was created.
        ShadowTextToSpeech.getLastTextToSpeechInstance().getClass();
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test calls the init listener with SUCCESS itself before sending any command.
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        log(host, "-v1", "{\"type\":\"request\",\"type2\":\"voicecommand\",\"key\":\"stop\",\"extra\":\"en\",\"content\":\"Stop the machine\",\"url\":\"" + PNG + "\"}");
        assertTrue(host.waitFor(() -> "Stop the machine".equals(tts.getLastSpokenText()), 3000));

        File clip = new File(host.current().getCacheDir(), "voicecommand/chat.png");
        log(host, "-v2", "{\"type\":\"request\",\"type2\":\"voicecommand\",\"key\":\"stop\",\"extra\":\"tr\",\"content\":\"Durdur\",\"url\":\"" + PNG + "\"}");
        assertTrue(host.waitFor(clip::exists, 3000));
        // Deleting the cached clip and repeating the same command then checks that the clip is not
        // fetched again within 1000 ms.
        clip.delete();
        host.pump(500);
        log(host, "-v3", "{\"type\":\"request\",\"type2\":\"voicecommand\",\"key\":\"stop\",\"extra\":\"tr\",\"content\":\"Durdur\",\"url\":\"" + PNG + "\"}");
        host.pump(1000);
        assertFalse(clip.exists());
    }

    @Test
    public void aCollaborationActiveAtJoinAndASharedObjectOpenTheirViewers() throws Exception {
        Host host = new Host();
        LobbyTest.join(host);
        // The collaboration data and the object record are written before the session becomes
        // active, so both exist when the call starts.
        host.write(session() + "session_data/collaboration/data", "{\"type\":\"object\",\"key\":\"pump\",\"id\":\"collab-2\"}", false);
        host.write(session() + "objects/pump", "{\"key\":\"pump\",\"files\":[{\"name\":\"square.obj\",\"url\":\""
                + new File("src/test/resources/files/square.obj").toURI() + "\"}]}", false);
        host.write("accounts/acc-1/rooms/room-a/room_data/session/active", "true", false);
        assertTrue(host.waitFor(() -> host.current() instanceof ModelActivity, 8000));
        // The viewer's path combines the session path with the id from the collaboration data.
        assertEquals(session() + "collaborations/collab-2", ((ModelActivity) host.current()).firebasePath);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void arAnnotationsAreDrawnOverTheVideoAndRemovedWhenDeleted() throws Exception {
        Host host = new Host();
        ChatRoomActivity call = LobbyTest.startCall(host);
        SurfaceView surface = call.findViewById(R.id.image_surface);
        ShadowDisplaySurfaceView display = Shadow.extract(surface);
        String annotations = session() + "ar_collaboration/u-alice";
        host.write(annotations, "{\"a1\":\"28a745!50!50!Valve!disc\"}", true);
        int cx = surface.getWidth() / 2;
        int cy = surface.getHeight() / 2;
        assertTrue(host.waitFor(() -> display.getShown() != null && Color.green(display.getShown().getPixel(cx, cy)) > 100, 3000));
        host.write(annotations + "/update", "{\"arCollaboration\":{\"a2\":\"dc3545!10!10!Pipe!disc\"}}", false);
        assertTrue(host.waitFor(() -> Color.red(display.getShown().getPixel(surface.getWidth() / 10, surface.getHeight() / 10)) > 100, 3000));
        // Cleared in an update, and an entry that cannot be drawn: the others still come and go.
        host.write(annotations + "/update", "{\"arCollaboration\":{\"a2\":\"\",\"a3\":\"zz!1!1!Bad!disc\"}}", false);
        // A pixel value of 0 means nothing is drawn there any more; the bad "zz" entry must not
        // stop a2's removal.
        assertTrue(host.waitFor(() -> display.getShown().getPixel(surface.getWidth() / 10, surface.getHeight() / 10) == 0, 3000));
        host.write(annotations, "{\"a1\":\"\"}", true);
        assertTrue(host.waitFor(() -> display.getShown().getPixel(cx, cy) == 0, 3000));
    }

    @Test
    public void aRemoteRequestOpensAndClosesAr() throws Exception {
        Host host = new Host();
        LobbyTest.startCall(host);
        String arkit = session() + "session_data/devices/u-alice/device_status/arkit";
        host.write(arkit, "{\"status\":\"open\"}", true);
        assertTrue(host.waitFor(() -> host.current() instanceof ArActivity, 5000));
        host.write(arkit, "{\"status\":\"close\"}", true);
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 5000));
        // After AR closes, the call must have a publisher with a live stream again.
        assertTrue(host.waitFor(() -> ChatRoomActivity.session.getPublisher() != null && ChatRoomActivity.session.getPublisher().getStream() != null, 5000));
    }
}
