/*
 * Robolectric tests of leaving and returning to the app during a call. A file viewer and the AR
 * screen each finish when the user leaves. On return, the call screen is current and the publisher
 * has a stream again. Host drives the activities, the simulated clock and the stored data.
 */
package com.lanrara.vsight;

import static com.lanrara.vsight.fileviewerapp.view.ImageTest.share;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrara.vsight.fileviewerapp.view.ImageActivity;
import com.lanrara.vsight.remoteapp.activities.ArActivity;
import com.lanrara.vsight.remoteapp.activities.CallRemoteTest;
import com.lanrara.vsight.remoteapp.activities.ChatRoomActivity;
import com.lanrara.vsight.remoteapp.activities.LobbyTest;

import host.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void aViewerLeftWithTheAppIsClosedAndTheCallGoesOnWhenTheUserComesBack() throws Exception {
        Host host = new Host();
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // share starts a call and has the remote side share this image, so the viewer opens on top
        // of the call.
        ImageActivity viewer = share(host, new File("src/main/res/drawable/chat.png"), "image", ImageActivity.class);
        host.pump(1000);
        host.leaveApp();
        assertTrue(viewer.isFinishing());
        host.pump(1000);
        host.returnToApp();
        assertTrue(host.current() instanceof ChatRoomActivity);
        host.pump(1000);
        assertFalse(host.current().isFinishing());
        assertTrue(ChatRoomActivity.session.getPublisher().getStream() != null);
    }

    @Test
    public void arLeftWithTheAppIsClosedAndTheCallsCameraComesBackWithTheUser() throws Exception {
        Host host = new Host();
        LobbyTest.startCall(host);
        // Writing an "open" AR status for the device makes the call open the AR screen.
        host.write(CallRemoteTest.session() + "session_data/devices/u-alice/device_status/arkit", "{\"status\":\"open\"}", true);
        assertTrue(host.waitFor(() -> host.current() instanceof ArActivity, 5000));
        ArActivity ar = host.current(ArActivity.class);
        host.leaveApp();
        assertTrue(ar.isFinishing());
        host.returnToApp();
        assertTrue(host.current() instanceof ChatRoomActivity);
        // The name check tells this stream apart from one named "publisher"; the wait allows up to
        // five seconds for the stream to be set up.
        assertTrue(host.waitFor(() -> ChatRoomActivity.session.getPublisher() != null && ChatRoomActivity.session.getPublisher().getStream() != null
                && !"publisher".equals(ChatRoomActivity.session.getPublisher().getStream().getName()), 5000));
    }
}
