/*
 * A chat screen whose views, adapter and status flags are static, so addMessage and finishActivity
 * can be called without an instance, even while no chat screen exists. Incoming lines build up in
 * one adapter that lasts for the whole process, so the history reappears each time the screen is
 * reopened. Text typed into the input is not added to the list directly; it is posted through the
 * REST service as a session log. The flags record whether the screen is visible, was left by the
 * user, or is being closed.
 */
package com.lanrara.vsight.remoteapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanrara.vsight.VoiceHelpBroadcaster;
import com.lanrara.vsight.remoteapp.classes.CloudFunctions.ApiFactory;
import com.lanrara.vsight.remoteapp.classes.SessionInfo;
import com.lanrara.vsight.remoteapp.classes.SessionLog;
import com.lanrara.vsight.remoteapp.model.ChatUser;
import com.lanrara.vsight.remoteapp.model.LogResponse;
import com.lanrara.vsight.remoteapp.model.Message;
import com.here.oksse.ServerSentEvent;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.vsight.mobildoctor.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

public class ChatActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so these are null whenever no chat screen is live;
     * addMessage checks each one before use.
     */
    public static MessagesList messagesList;
    public static MessageInput messageInput;
    public static TextView noMessageView;

    /**
     * finishActivity closes this screen; onDestroy clears it only if it still points at the dying
     * instance, so a newer screen keeps its reference.
     */
    public static Activity activeActivity;
    /** A chat stream of its own; the chat is fed by the call screen's log stream, so it stays null. */
    public static ServerSentEvent chatConnection;

    /**
     * Created once, when the class loads, with the session user id as sender id, e.g. id 42
     * becomes "42"; history survives closing and reopening the screen.
     */
    public static MessagesListAdapter<Message> messageAdapter= new MessagesListAdapter<>("" + SessionInfo.getInstance().getUserId(), null);

    /**
     * userLeft is set by onUserLeaveHint and cleared on resume; isActive is true from onResume
     * until onStop; isClosing is set by back, goBack and finishActivity and cleared on create and
     * resume.
     */
    public static boolean userLeft = false;
    public static boolean isActive = false;
    public static boolean isClosing = false;

    /**
     * Views are touched only while isActive, but the message always goes into the adapter, so
     * lines that arrive off screen appear on the next resume. With id "u1" and text "hi" the
     * stored text is "u1: hi", and the id also serves as the user's name.
     */
    public static void addMessage(String id, String messageString) {

        if (isActive) {
            if (noMessageView != null) {
                noMessageView.setVisibility(View.INVISIBLE);
            }

            if (messagesList !=null ) {
                messagesList.setVisibility(View.VISIBLE);
            }
        }

        messageAdapter.addToStart(new Message(messageString, new ChatUser(id, id, "", true), id+": " + messageString), true);
    }

    /**
     * isClosing is set before finish so lifecycle callbacks see it; with no live screen,
     * activeActivity is null and the resulting exception is only printed.
     */
    public static void finishActivity() {

        try {

            isClosing = true;
            activeActivity.finish();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Immersive mode that lays content behind hidden bars; it is reapplied each time the window
     * regains focus.
     */
    private void hideSystemUi() {
        android.view.View v = getWindow().getDecorView();
        v.setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION         // hide nav bar
                        | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN             // hide status bar
                        | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Takes a View so the layout can bind it as a click handler.
     */
    public void goBack(android.view.View view) {

        isClosing = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isClosing = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeActivity = this;
        setContentView(R.layout.activity_chat);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        noMessageView = (TextView) findViewById(R.id.noMessage);
        noMessageView.setVisibility(View.INVISIBLE);

        messagesList = (MessagesList) findViewById(R.id.messagesList);
        // Attaching the shared adapter brings back messages from earlier instances.
        messagesList.setAdapter(messageAdapter);
        isClosing = false;

        // The empty-state text is shown only when no message exists yet.
        if (messageAdapter.getItemCount() == 0) {
            noMessageView.setText(getString(R.string.no_message));
            noMessageView.setTextSize(24);
            noMessageView.setVisibility(View.VISIBLE);
            messagesList.setVisibility(View.INVISIBLE);
        }

        messageInput = (MessageInput) findViewById(R.id.inputMessage);
        messageInput.getButton().setContentDescription(getResources().getString(R.string.send_message));
        // Returning true lets ChatKit clear the input after each submit.
        messageInput.setInputListener(new MessageInput.InputListener() {
            @Override
            public boolean onSubmit(CharSequence input) {
                // send the typed text as a session log
                sendMessage(input.toString());
                return true;
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(getResources().getString(R.string.close_chat));
            arrayList.add(getResources().getString(R.string.send_message));
            // Announces the close and send labels as voice commands; a failure is printed and does
            // not stop the resume.
            VoiceHelpBroadcaster.broadcastHelpCommands(arrayList, this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        isActive = true;
        userLeft = false;
        isClosing = false;
        // Lines that arrived while the screen was away are shown now.
        if (messageAdapter.getItemCount() > 0) {
            noMessageView.setVisibility(View.INVISIBLE);
            messagesList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on, addMessage leaves the views alone until the next resume.
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter and the static fields outlive this screen; they let go of it and its views.
        ((MessagesList) findViewById(R.id.messagesList)).setAdapter(null);
        // Guarded so that a newer instance's views are not cleared by an older instance dying
        // late.
        if (activeActivity == this) {
            activeActivity = null;
            messagesList = null;
            messageInput = null;
            noMessageView = null;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        userLeft = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * The sent text is not put into the list here; it shows only if addMessage later receives it.
     */
    public void sendMessage(String message){
        writeLog(new SessionLog(message));
    }

    /**
     * Asynchronous and fire-and-forget: the outcome is only logged, nothing is retried, and the
     * screen is never told.
     */
    private void writeLog(SessionLog log) {

        // Account, room, session and token are read at send time, so a room must have been joined
        // when a message is sent.
        Call<LogResponse> call = ApiFactory.createService("RTDatabase").postSessionLog(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), SessionInfo.getInstance().getToken(), log);

        call.enqueue(new Callback<LogResponse>() {
            @Override
            public void onResponse(Call<LogResponse> call, Response<LogResponse> response) {


                // Retrofit fills body only for successful responses and errorBody otherwise.
                if (response.body() != null) {
                    Log.d("message","writeMessage body " + response.body().toString());

                } else if (response.errorBody() != null) {

                    Log.d("message","WriteMessage errorbody : " + response.errorBody().toString());

                }
            }

            @Override
            public void onFailure(Call<LogResponse> call, Throwable t) {
                Log.d("screenshot","WriteMessage failure : " + t.getMessage());
            }
        });

    }
}
