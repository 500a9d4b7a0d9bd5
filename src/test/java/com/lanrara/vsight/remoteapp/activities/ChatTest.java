/*
 * Drives the in-call chat screen end to end under Robolectric. Each test builds a fresh Host,
 * starts a call through LobbyTest.startCall and opens the chat from the call screen. Remote lines
 * are injected into the session log through CallRemoteTest.log, and typed lines are checked by
 * reading the session's logs entry back from the host. Results are checked in two places: the
 * static ChatActivity.messageAdapter, which holds lines even when no chat screen exists, and the
 * laid-out list's lowest row. The static fields of ChatActivity outlive a screen, so the last test
 * checks that they are cleared when the chat closes.
 */
package com.lanrara.vsight.remoteapp.activities;

import static com.lanrara.vsight.remoteapp.activities.CallRemoteTest.log;
import static com.lanrara.vsight.remoteapp.activities.CallRemoteTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.vsight.mobildoctor.R;

import host.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Taps the open-chat control on the current call screen and fails the test at once unless a
     * chat screen is on top within three seconds, so callers can use the returned screen without a
     * null check.
     */
    private static ChatActivity openChat(Host host) {
        host.current(ChatRoomActivity.class).findViewById(R.id.openChat).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatActivity, 3000));
        return host.current(ChatActivity.class);
    }

    /** The text of the row shown lowest in the list. */
    private static String bottomLine(ChatActivity chat) {
        // Takes the row with the greatest top edge, not the last child, because child order need
        // not match screen order.
        MessagesList list = chat.findViewById(R.id.messagesList);
        // The list is measured and laid out here in a fixed 480 by 800 frame, so its rows have
        // real positions to compare at the moment of the call.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View bottom = null;
        // Ties keep the first child found with that top, and an empty list leaves bottom null,
        // which the method returns as null text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (bottom == null || list.getChildAt(i).getTop() > bottom.getTop()) {
                bottom = list.getChildAt(i);
            }
        }
        // Each row is cast to TextView, so a row view of any other type would throw
        // ClassCastException.
        return bottom == null ? null : ((TextView) bottom).getText().toString();
    }

    @Test
    public void theChatOpensWithTheLinesReceivedSoFarNewestAtTheBottom() throws Exception {
        Host host = new Host();
        LobbyTest.startCall(host);
        // The third argument is the JSON of a text entry; the list renders it as owner, colon,
        // space, content, so this entry becomes "Expert: first".
        log(host, "-t1", "{\"type\":\"text\",\"content\":\"first\",\"owner_info\":\"Expert\"}");
        log(host, "-t2", "{\"type\":\"text\",\"content\":\"second\",\"owner_info\":\"Bob\"}");
        // Both lines reach the static adapter before any chat screen exists; opening the chat must
        // then show them with the later one, "Bob: second", lowest.
        assertTrue(host.waitFor(() -> ChatActivity.messageAdapter.getItemCount() == 2, 3000));
        ChatActivity chat = openChat(host);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.messagesList).getVisibility());
        assertEquals("Bob: second", bottomLine(chat));
    }

    @Test
    public void aTypedLineIsStoredInTheSessionLogAndListed() throws Exception {
        Host host = new Host();
        LobbyTest.startCall(host);
        ChatActivity chat = openChat(host);
        // With nothing logged yet, the empty-state view is visible.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.noMessage).getVisibility());
        MessageInput input = chat.findViewById(R.id.inputMessage);
        input.getInputEditText().setText("pressure is fine");
        input.getButton().performClick();
        // The send is checked where it is stored: the test polls the raw JSON text of the
        // session's logs entry for the content field, then checks the owner field.
        assertTrue(host.waitFor(() -> host.read(session() + "logs").contains("\"content\":\"pressure is fine\""), 3000));
        assertTrue(host.read(session() + "logs").contains("\"owner_info\":\"Alice\""));
        // The list is polled too, since the typed line may reach it later than the click.
        assertTrue(host.waitFor(() -> "Alice: pressure is fine".equals(bottomLine(chat)), 3000));
        // After the first line the empty-state view becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.noMessage).getVisibility());
    }

    @Test
    public void anEmptyLineIsNotSent() throws Exception {
        Host host = new Host();
        LobbyTest.startCall(host);
        ChatActivity chat = openChat(host);
        ((MessageInput) chat.findViewById(R.id.inputMessage)).getButton().performClick();
        // No event marks that nothing happened, so the test pumps a fixed second and then expects
        // the logs entry still to read as the text "null", meaning nothing was written.
        host.pump(1000);
        assertEquals("null", host.read(session() + "logs"));
    }

    @Test
    public void aLineArrivingWhileTheChatIsOpenAppearsAtOnce() throws Exception {
        Host host = new Host();
        LobbyTest.startCall(host);
        ChatActivity chat = openChat(host);
        log(host, "-t1", "{\"type\":\"text\",\"content\":\"turn it off\",\"owner_info\":\"Expert\"}");
        assertTrue(host.waitFor(() -> "Expert: turn it off".equals(bottomLine(chat)), 3000));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.messagesList).getVisibility());
    }

    @Test
    public void aLineArrivingWhileTheUserIsAwayIsListedOnReturn() throws Exception {
        Host host = new Host();
        LobbyTest.startCall(host);
        ChatActivity chat = openChat(host);
        // With the app in the background, the line still reaches the adapter; on return, the list
        // shows and the empty-state view is hidden.
        host.leaveApp();
        log(host, "-t1", "{\"type\":\"text\",\"content\":\"call me\",\"owner_info\":\"Expert\"}");
        assertTrue(host.waitFor(() -> ChatActivity.messageAdapter.getItemCount() == 1, 3000));
        host.returnToApp();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.messagesList).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.noMessage).getVisibility());
    }

    @Test
    public void backAndCloseReturnToTheCallWhichStaysAndTheChatListsItsVoiceCommands() throws Exception {
        Host host = new Host();
        LobbyTest.startCall(host);
        openChat(host);
        // The newest broadcast is taken as the voice-command help the chat sent on opening, and it
        // must offer the close-chat phrase.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent help = broadcasts.get(broadcasts.size() - 1);
        assertTrue(help.getStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS").contains(RuntimeEnvironment.getApplication().getString(R.string.close_chat)));
        // First way out: back leaves the chat for the call screen and clears the chat's static
        // references.
        host.back();
        assertTrue(host.current() instanceof ChatRoomActivity);
        // The closed screen and its views are let go.
        assertNull(ChatActivity.activeActivity);
        assertNull(ChatActivity.messagesList);
        // Second way out: open the chat again and tap its close control.
        openChat(host).findViewById(R.id.close_chat).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatRoomActivity, 3000));
        // The extra half second checks that the call screen stays on top after the chat closes and
        // that its publisher still has a stream.
        host.pump(500);
        assertTrue(host.current() instanceof ChatRoomActivity);
        assertTrue(ChatRoomActivity.session.getPublisher().getStream() != null);
    }
}
