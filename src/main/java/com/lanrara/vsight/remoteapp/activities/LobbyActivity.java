/*
 * Shows the signed-in user's rooms, joins one through the "CloudFunction" service and then waits
 * in a room view until the server reports an active session, at which point it hands over to
 * ChatRoomActivity. Two server-sent event streams run alongside it: one watches the user's login
 * id and shuts the app when another session takes over, and one watches the joined room's
 * active-session flag. Static fields hold the poll task, its Timer, both stream handles, the
 * context and the current instance, so the static helpers can be called from other screens. A join
 * must succeed before the room stream and poll start, and onStop closes both streams and, unless
 * the activity is moving on to chat or the pre-call test, ends the call and removes the task.
 */
package com.lanrara.vsight.remoteapp.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.core.ArCoreApk;
import com.lanrara.vsight.VoiceHelpBroadcaster;
import com.lanrara.vsight.remoteapp.classes.ApiUrlBuilder;
import com.lanrara.vsight.remoteapp.classes.RoomPollTask;
import com.lanrara.vsight.remoteapp.classes.SessionInfo;
import com.lanrara.vsight.remoteapp.classes.CloudFunctions.ApiFactory;
import com.lanrara.vsight.remoteapp.model.EndCallRequest;
import com.lanrara.vsight.remoteapp.model.EndCallResponse;
import com.lanrara.vsight.remoteapp.model.JoinRoomRequest;
import com.lanrara.vsight.remoteapp.model.JoinRoomResponse;
import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;
import com.vsight.mobildoctor.R;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class LobbyActivity extends Activity {

    /**
     * Shared across instances; startRoomTimer replaces it, and cancelRoomTimer cancels and clears
     * it.
     */
    private static RoomPollTask roomPollTask;
    private static Timer roomPollTimer;
    /**
     * Set to false by cancelRoomTimer and back to true on every onResume.
     */
    public static boolean isRunning = true;
    private String roomId;

    /**
     * Set to the newest instance in onCreate, so finishCurrent finishes whichever lobby was
     * created last.
     */
    public static Activity currentActivity;
    /**
     * Both stream handles are static so the static closeSseConnections can close them. They are
     * never set back to null, so a later close reaches the last stream opened.
     */
    private static ServerSentEvent loginIdSse = null;
    private static ServerSentEvent roomSessionSse = null;
    /**
     * True while the room view is shown. It decides whether back leaves the room, whether the
     * pre-call test is refused, and whether logout and onStop must end the call first.
     */
    private boolean inRoom = false;
    private LinearLayout rootLayout;
    private TextView lobbyText;
    private TextView selectRoomText;
    /**
     * Set just before handing over to chat. onStop then skips ending the call and removing the
     * task, and resets the view instead.
     */
    private boolean navigatingToChat = false;
    /**
     * Same role as navigatingToChat, for the pre-call test screen. onResume resets both flags.
     */
    private boolean navigatingToPreCall = false;
    /**
     * Opens a 2000 ms window in which a second back press exits. While it is set, onStop does not
     * remove the task.
     */
    private boolean backPressedOnce = false;

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Does nothing when no task exists. Otherwise it clears isRunning, cancels the task and its
     * Timer, and nulls the task, so a second call is a no-op. Any exception is swallowed.
     */
    public static void cancelRoomTimer() {
        try {
            if (roomPollTask != null) {
                isRunning = false;
                roomPollTask.cancel();
                roomPollTimer.cancel();
                roomPollTask = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Set in onCreate. clearSavedCredentials and the join wait dialog depend on it, so they must
     * not run before a lobby has been created.
     */
    private static Context appContext;

    /**
     * If no lobby has been created yet, currentActivity is null; the resulting exception is
     * printed rather than thrown.
     */
    public static void finishCurrent() {
        try {
            currentActivity.finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // In a room, back does not exit. It closes only the room stream (the login stream stays
        // open), asks the server to end the call, and restores the list view by hand.
        if (inRoom) {
            if (roomSessionSse != null) {
                roomSessionSse.close();
            }

            endCall();

            rootLayout.setBackgroundColor(getResources().getColor(R.color.main_light_color));
            lobbyText.setVisibility(View.GONE);
            selectRoomText.setVisibility(View.VISIBLE);
            roomList.setVisibility(View.VISIBLE);
            inRoom = false;
            logoutButton.setVisibility(View.VISIBLE);
            return;
        }

        // This is the second press inside the 2000 ms window, so the whole task is closed.
        if (backPressedOnce) {
            finishAndRemoveTask();
            return;
        }

        this.backPressedOnce = true;
        Toast.makeText(this, R.string.second_back, Toast.LENGTH_SHORT).show();

        // Clears the flag after 2000 ms. For example, presses at 0 ms and 1500 ms exit, while
        // presses at 0 ms and 2500 ms each just show the toast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
        return;
    }

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lobby);

        currentActivity = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        appContext = this;

        roomList = (ListView) findViewById(R.id.app_list);

        final ActionBar actionBar = getActionBar();

        // add the custom view to the action bar
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(R.drawable.bar_icon);

       lobbyText = (TextView) findViewById(R.id.text_lobby);
       selectRoomText = (TextView) findViewById(R.id.select_room_text);

        rootLayout = (LinearLayout) findViewById(R.id.root_lobby);

        final View customNav = getLayoutInflater().inflate(R.layout.action_bar, null);

        actionBar.setCustomView(customNav);

        logoutButton = (ImageView) findViewById(R.id.lobby_logout);

        logoutButton.setFocusableInTouchMode(true);

        roomList.requestFocus();

        roomList.setEnabled(true);
        roomList.setItemsCanFocus(true);
        roomList.setFocusable(true);

        // A "Static_Room_Id" extra opens straight into the room view with no join request. The
        // room stream and poll start at once, and the stream path comes from SessionInfo's current
        // room, not from this extra.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectRoomText.setVisibility(View.INVISIBLE);
            roomId = extras.getString("Static_Room_Id");
            if (roomId != null) {
                navigatingToChat = false;
                listenRoomSession();
                startRoomTimer();
                lobbyText.setVisibility(View.VISIBLE);
                logoutButton.setVisibility(View.INVISIBLE);

                selectRoomText.setVisibility(View.GONE);
                roomList.setVisibility(View.GONE);
                rootLayout.setBackgroundColor(getResources().getColor(R.color.semi_transparent_black));
                inRoom = true;

                roomList.setEnabled(true);
            }
        } else {
            selectRoomText.setVisibility(View.VISIBLE);
        }

        // The login-id stream is opened on every create, whether or not a room was given.
        listenLoginId();

        // With no room list in SessionInfo, the list gets no adapter and no click handler, so it
        // stays empty.
        if (SessionInfo.getInstance().getUserRooms() != null) {

            ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.rooms_row_item, R.id.label, SessionInfo.getInstance().getUserRooms());
            roomList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            roomList.setAdapter(adapter);
            roomList.setItemsCanFocus(true);
            roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Hiding and disabling the list at once blocks a second tap while a join is
                    // pending. The join callbacks or the missing-room branch enable it again.
                    roomList.setVisibility(View.INVISIBLE);
                    roomList.setEnabled(false);
                    if (SessionInfo.getInstance().getUserRooms().get(position).getExists())
                        joinRoom(SessionInfo.getInstance().getUserRooms().get(position).getId());
                    else {
                        // A room that no longer exists brings the list back.
                        Toast.makeText(LobbyActivity.this, R.string.room_not_found, Toast.LENGTH_SHORT).show();
                        showLobbyView();
                        roomList.setEnabled(true);
                    }
                }
            });
        }
        // open first room automatically on smart glasses brands, when the user has a room
        boolean hasRoom = SessionInfo.getInstance().getUserRooms() != null && !SessionInfo.getInstance().getUserRooms().isEmpty();
        // Auto-join uses the first room only when it exists. The smart-glasses brand check wins,
        // and the deep-link case is the else branch, so at most one join starts here.
        if(HomeActivity.isSmartGlassesBrand(Build.BRAND) && hasRoom && SessionInfo.getInstance().getUserRooms().get(0).getExists())
            joinRoom(SessionInfo.getInstance().getUserRooms().get(0).getId());

        //open first room in list if opened by deep link, once per link login, unless joined above
        else if (HomeActivity.hasDeepLink && hasRoom && SessionInfo.getInstance().getUserRooms().get(0).getExists()){
            joinRoom(SessionInfo.getInstance().getUserRooms().get(0).getId());
        }
        // Cleared whether or not a join happened, so a later create never auto-joins for the same
        // deep link.
        HomeActivity.hasDeepLink = false;
    }

    /**
     * Returns to the room list. It mirrors the steps in onBackPressed but does not end the call or
     * close the stream.
     */
    private void showLobbyView() {
        lobbyText.setVisibility(View.GONE);
        selectRoomText.setVisibility(View.VISIBLE);
        roomList.setVisibility(View.VISIBLE);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.main_light_color));
        logoutButton.setVisibility(View.VISIBLE);
        inRoom = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lobby, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.precalltest) {
            // The pre-call test is refused while in a room and is only offered from the list view.
            if (inRoom) {
                Toast toast = Toast.makeText(appContext, R.string.precallwarning, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                openPreCallTest();
            }
        } else if (id == R.id.logout) {
            // The server call is ended before logout, because onLogout itself does not touch the
            // room.
            if (inRoom)
                endCall();
            onLogout(null);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // When focus sits on an ImageButton (its class name is read through the accessibility
            // API on Android 6.0 and up), focus moves back to the room list. The key is always
            // passed on to the superclass.
            View focusedView = getCurrentFocus();
            String className = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                className = focusedView.getAccessibilityClassName().toString();
            }

            if (className.equals("android.widget.ImageButton"))
                roomList.requestFocus();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears stored credentials, then starts HomeActivity with NEW_TASK|CLEAR_TOP and finishes
     * this screen. The menu calls it with a null view.
     */
    public void onLogout(View view) {
        Log.i("Lobby", "onLogout called from lobby activity");

        clearSavedCredentials();

        Intent intent = new Intent(this, HomeActivity.class);
        // Clear the previous activity in the stack
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Overwrites five stored keys with empty strings rather than removing them. apply() writes
     * asynchronously, so the caller does not wait.
     */
    public static void clearSavedCredentials() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putString("account_name", "");
        editor.putString("username", "");
        editor.putString("user_password", "");
        editor.putString("qrKey", "");
        editor.putString("qrKeyVersion", "");
        editor.apply();
    }

    /**
     * Each handle is closed only if it is non-null. A failure is printed, so callers never see an
     * exception.
     */
    public static void closeSseConnections() {
        try {
            if (roomSessionSse != null)
                roomSessionSse.close();
            if (loginIdSse != null)
                loginIdSse.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onRestart() {

        super.onRestart();
    }

    private void listenLoginId() {
        OkSse okSse = new OkSse();
        // Streams accounts/{accountId}/users/{userId}/login_id with the session token.
        loginIdSse = okSse.newServerSentEvent(
                ApiUrlBuilder.buildRequest("accounts/" +
                        SessionInfo.getInstance().getAccountId() + "/users/" + SessionInfo.getInstance().getUserId() + "/login_id",
                        SessionInfo.getInstance().getToken()), new ServerSentEvent.Listener() {
                    @Override
                    public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
                        Log.d("OkSse", "");
                    }

                    @Override
                    public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                        // On a "put" event, the JSON "data" field is compared with the stored
                        // login id. If the stored id is "a1" and {"data":"b2"} arrives, the app
                        // closes with the other-session toast. A missing field throws
                        // JSONException, which is only printed.
                        if (event.equals("put")) {
                            try {
                                JSONObject jObject = new JSONObject(message);
                                String data = jObject.getString("data");
                                if (data != null && !data.equals(SessionInfo.getInstance().getLoginId())) {
                                    closeApp(true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (event.equals("cancel")) {
                            closeApp(true);
                        }
                        Log.d("OkSse", message);
                    }

                    @Override
                    public void onComment(ServerSentEvent sse, String comment) {
                        Log.d("OkSse", "OkSse");
                    }

                    @Override
                    public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                        Log.d("OkSse", "OkSse");
                        return true;
                    }

                    @Override
                    public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response response) {
                        Log.i("Lobby", "ListenLoginId onRetryError");
                        throwable.printStackTrace();
                        // Any stream error closes the app without the toast.
                        closeApp(false);
                        return true; // True to retry, false otherwise.
                    }

                    @Override
                    public void onClosed(ServerSentEvent sse) {
                        Log.d("OkSse", "OkSse");
                    }

                    @Override
                    public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                        Log.d("OkSse", "OkSse");
                        return null;
                    }
                });
    }

    public void onResume() {
        super.onResume();

        try {
            // Sends the three menu phrases to the voice help broadcaster. A failure here only
            // prints and does not stop the rest of onResume.
            ArrayList<String> helpCommands = new ArrayList<String>();

            helpCommands.add(getResources().getString(R.string.options));
            helpCommands.add(getResources().getString(R.string.precalltest));
            helpCommands.add(getResources().getString(R.string.logout));

            VoiceHelpBroadcaster.broadcastHelpCommands(helpCommands, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Clears both navigation flags so that a later stop is treated as leaving the app again.
        navigatingToChat = false;
        navigatingToPreCall = false;

        HomeActivity.reportUserStatus("online");

        isRunning = true;

        // userRequestedInstall is true only after an earlier INSTALLED result. INSTALLED sets the
        // flag, while INSTALL_REQUESTED or an exception clears it, so the next resume asks again
        // with false.
        if (HomeActivity.arCoreSupported) {
            boolean userRequestedInstall = HomeActivity.arCoreChecked;
            try {
                ArCoreApk.InstallStatus installStatus = ArCoreApk.getInstance().requestInstall(this, userRequestedInstall);
                switch (installStatus) {
                    case INSTALLED:
                        HomeActivity.arCoreChecked = true;
                        break;
                    case INSTALL_REQUESTED:
                        HomeActivity.arCoreChecked = false;
                        return;
                }
            } catch (Exception ex) {
                HomeActivity.arCoreChecked = false;
            }
        }
    }

    public void openPreCallTest() {
        logoutButton.setVisibility(View.INVISIBLE);
        // The flag is set before finish() so that onStop treats this as navigation and does not
        // end a call or remove the task.
        navigatingToPreCall = true;
        Intent intent = new Intent(this, PreCallTestActivity.class);
        startActivity(intent);

        finish();
    }

    private void listenRoomSession() {
        OkSse okSse = new OkSse();
        // Streams accounts/{accountId}/rooms/{roomId}/room_data/session/active for SessionInfo's
        // current room, so that room must be set before this runs.
        roomSessionSse = okSse.newServerSentEvent(
                ApiUrlBuilder.buildRequest("accounts/" +
                        SessionInfo.getInstance().getAccountId() + "/rooms/" + SessionInfo.getInstance().getCurrentRoom().getRoomId() + "/room_data/session/active",
                        SessionInfo.getInstance().getToken()), new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
                Log.d("OkSse", "");
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                Log.d("Lobby sseSessionActive", "onMessage: " + message);
                // This is a substring test: any message containing "true", such as {"data":true},
                // opens the chat. A message without it is ignored unless the event is "cancel".
                if (message.contains("true")) {
                    navigatingToChat = true;
                    openChatRoom();
                } else if (event.equals("cancel")) {
                    closeApp(true);
                }
                Log.d("OkSse", message);
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {
                Log.d("OkSse", "OkSse");
            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                Log.d("OkSse", "OkSse");
                return true;
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response response) {

                Log.i("Lobby", "ListenRoomForSession OnRetry Error");
                throwable.printStackTrace();
                closeApp(false);
                return true; // True to retry, false otherwise.
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
                Log.d("OkSse", "OkSse");
            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                Log.d("OkSse", "OkSse");
                return null;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both streams are closed on every stop, including on navigation. They are reopened only
        // from onCreate and joinRoom, never from onResume.
        closeSseConnections();
        // Any other stop, such as going home or switching apps, ends an active call. The task is
        // then removed unless a back press is still inside its 2000 ms window.
        if (!navigatingToChat && !navigatingToPreCall) {
            try {
                if (inRoom) {
                    endCall();
                }
                if (!backPressedOnce)
                    finishAndRemoveTask();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // After handing over to chat, the view is reset to the list with logout hidden, and inRoom
        // is cleared so that nothing here ends the call.
        if (navigatingToChat) {
            rootLayout.setBackgroundColor(getResources().getColor(R.color.main_light_color));
            lobbyText.setVisibility(View.GONE);
            selectRoomText.setVisibility(View.VISIBLE);
            roomList.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.INVISIBLE);
            inRoom = false;
        }
        if(navigatingToPreCall) {
            logoutButton.setVisibility(View.INVISIBLE);
        }
    }

    private void openChatRoom() {

        // ChatRoomActivity's static flag is reset before the chat screen starts.
        ChatRoomActivity.leavingRoom = false;
        Intent i = new Intent(this, ChatRoomActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setFlags(0);
        navigatingToChat = true;
        this.startActivity(i);
        // This screen is finished after the chat starts. Because navigatingToChat is already set,
        // the onStop that follows skips the call teardown.
        finish();
    }

    private ImageView logoutButton;

    private ListView roomList;
    private ProgressDialog waitDialog;

    /**
     * Any earlier poll task and its Timer are cancelled before a new one is made, so only one poll
     * runs. The new task runs at once and then every 10000 ms on a new Timer.
     */
    private void startRoomTimer() {
        if (roomPollTask != null) {
            roomPollTask.cancel();
            roomPollTimer.cancel();
            roomPollTask = null;
        }

        // A new task and a new Timer are created because neither a cancelled TimerTask nor a
        // cancelled Timer can be scheduled again.
        roomPollTask = new RoomPollTask();
        roomPollTimer = new Timer();
        roomPollTimer.schedule(roomPollTask, 0, 10000);  // 10 saniye (10000ms)
    }

    private void closeApp(Boolean otherSession) {
        Log.i("Lobby", "CloseApp called. Stop in Room timer called");
        // Streams and poll are stopped first; the toast and finishAndRemoveTask then go through
        // runOnUiThread, because this is called from stream callbacks.
        closeSseConnections();
        cancelRoomTimer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (otherSession) {
                    Toast.makeText(LobbyActivity.this,
                            "You are logged in another session", Toast.LENGTH_LONG).show();
                }

                finishAndRemoveTask();
            }
        });
    }

    /**
     * Show dialog and dismiss it after the given number of milliseconds.
     */
    public void showDialogTimed(final long millisecond, final ProgressDialog progressDialog) {

        // The delayed dismiss checks isShowing, so a dialog that a join callback already closed is
        // not dismissed twice. Errors there are logged, not thrown.
        progressDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.e("timerDelayRemoveDialog", e.getMessage());
                }
            }
        }, millisecond);
    }

    private void joinRoom(final String roomId) {
        // One dialog is built lazily and reused for every join. It cannot be cancelled by the
        // user.
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(appContext, R.style.MyTheme);
            waitDialog.setMessage(getString(R.string.room_wait_msg));
            waitDialog.setIndeterminate(false);
            waitDialog.setCancelable(false);
        }
        // The dialog closes itself after 15000 ms, even if no response has arrived by then.
        showDialogTimed(15000, waitDialog);

        // The list is shown again while the join is pending; success hides it.
        roomList.setVisibility(View.VISIBLE);

        JoinRoomRequest joinRoomRequest = new JoinRoomRequest();
        joinRoomRequest.setPlatform("mobile");
        joinRoomRequest.setRoom_id(roomId);
        joinRoomRequest.setSend_log(true);
        joinRoomRequest.setToken(SessionInfo.getInstance().getToken());

        Call<JoinRoomResponse> callJoinRoom = ApiFactory.createService("CloudFunction").joinRoom(joinRoomRequest);
        callJoinRoom.enqueue(new Callback<JoinRoomResponse>() {
            @Override
            public void onResponse(Call<JoinRoomResponse> call, Response<JoinRoomResponse> response) {
                // On a body, the response is stored in SessionInfo before the room stream and poll
                // start. The view then switches to the room and the dialog is closed.
                if (response.body() != null) {
                    JoinRoomResponse data = response.body();

                    SessionInfo.getInstance().setJoinRoomResponse(data);

                    listenRoomSession();
                    startRoomTimer();

                    lobbyText.setVisibility(View.VISIBLE);
                    selectRoomText.setVisibility(View.GONE);
                    roomList.setVisibility(View.GONE);
                    rootLayout.setBackgroundColor(getResources().getColor(R.color.semi_transparent_black));
                    inRoom = true;
                    logoutButton.setVisibility(View.INVISIBLE);

                    try {
                        waitDialog.dismiss();
                    } catch (Exception ex) {
                    }

                    roomList.setEnabled(true);

                } else if (response.errorBody() != null) {
                    Log.i("OPENTOK ERROR", "ERROR MSG: " + response.errorBody().toString());
                    Toast toast = Toast.makeText(LobbyActivity.this, getResources().getString(R.string.room_connection_error), Toast.LENGTH_SHORT);
                    toast.show();
                    showLobbyView();
                    // join room failed, remove waiting dialog
                    waitDialog.dismiss();

                    roomList.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<JoinRoomResponse> call, Throwable t) {
                Log.i("OPENTOK ERROR", "ERROR MSG: " + t.getMessage());
                Toast toast = Toast.makeText(LobbyActivity.this, getResources().getString(R.string.room_connection_error), Toast.LENGTH_SHORT);
                toast.show();
                showLobbyView();
                // join room failed, remove waiting dialog
                waitDialog.dismiss();

                roomList.setEnabled(true);
                t.printStackTrace();
            }
        });
    }

    /**
     * Sends the current room id and token to the endCall service. Only a response with a body
     * stops the poll; errors and failures are just logged and leave it running. Exceptions while
     * building the request are printed.
     */
    public void endCall() {
        try {
            Log.i("Lobby", "END CALL Called. Try to end call");
            EndCallRequest endCallRequest = new EndCallRequest();

            endCallRequest.setRoom_id(SessionInfo.getInstance().getCurrentRoom().getRoomId());
            endCallRequest.setToken(SessionInfo.getInstance().getToken());

            Call<EndCallResponse> callEndCall = ApiFactory.createService("CloudFunction").endCall(endCallRequest);
            callEndCall.enqueue(new Callback<EndCallResponse>() {
                @Override
                public void onResponse(Call<EndCallResponse> call, Response<EndCallResponse> response) {
                    if (response.body() != null) {
                        Log.i("Lobby", "END CALL Succeed. Stop Timer");
                        cancelRoomTimer();

                    } else if (response.errorBody() != null) {
                        Log.i("Lobby", "END CALL Error");
                    }
                }

                @Override
                public void onFailure(Call<EndCallResponse> call, Throwable t) {
                    Log.i("Lobby", "END CALL Failure");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
