/*
 * Runs the in-call screen of a remote video session. It builds a ChatSession for the current room
 * and opens server-sent-event streams on realtime database paths for session activity, logs, AR
 * collaboration markers, AR status and camera controls. Local camera buttons and voice commands
 * only write the wanted zoom or flash state through sendCameraControls; the camera-controls stream
 * then applies it to the capturer and records it in currentZoom and flashState. Much state is
 * static so other screens and static helpers can reach it, and onCreate must set roomActivity and
 * appContext before those helpers run. exitRoom closes the other screens and tears the call down
 * through disconnectAll.
 */
package com.lanrara.vsight.remoteapp.activities;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanrara.vsight.VoiceHelpBroadcaster;
import com.lanrara.vsight.update.fragments.PublisherFragment;
import com.lanrara.vsight.update.fragments.PublisherStatusFragment;
import com.lanrara.vsight.update.fragments.SubscriberFragment;
import com.lanrara.vsight.update.fragments.SubscriberQualityFragment;
import com.lanrara.vsight.capture.CameraCapturer;
import com.lanrara.vsight.capture.SessionAudioDevice;
import com.lanrara.vsight.capture.SubscriberView;
import com.lanrara.vsight.fileviewerapp.view.ImageActivity;
import com.lanrara.vsight.fileviewerapp.view.ModelActivity;
import com.lanrara.vsight.fileviewerapp.view.PDFActivity;
import com.lanrara.vsight.remoteapp.classes.ApiUrlBuilder;
import com.lanrara.vsight.remoteapp.classes.ChatSession;
import com.lanrara.vsight.remoteapp.classes.CloudFunctions.ApiFactory;
import com.lanrara.vsight.remoteapp.classes.DownloadTask;
import com.lanrara.vsight.remoteapp.classes.FileDownloadTask;
import com.lanrara.vsight.remoteapp.classes.SessionInfo;
import com.lanrara.vsight.remoteapp.classes.SessionLog;
import com.lanrara.vsight.remoteapp.classes.UserFirebaseFile;
import com.lanrara.vsight.remoteapp.model.ARCollaborationResponse;
import com.lanrara.vsight.remoteapp.model.ArStatus;
import com.lanrara.vsight.remoteapp.model.AsyncResponse;
import com.lanrara.vsight.remoteapp.model.Battery;
import com.lanrara.vsight.remoteapp.model.CameraControls;
import com.lanrara.vsight.remoteapp.model.CollaborationResponse;
import com.lanrara.vsight.remoteapp.model.EndCallRequest;
import com.lanrara.vsight.remoteapp.model.EndCallResponse;
import com.lanrara.vsight.remoteapp.model.FileResponse;
import com.lanrara.vsight.remoteapp.model.LogResponse;
import com.lanrara.vsight.remoteapp.model.ObjectResponse;
import com.lanrara.vsight.remoteapp.model.UploadResponse;
import com.lanrara.vsight.remoteapp.model.UserRoom;
import com.lanrara.vsight.remoteapp.services.ClearNotificationService;
import com.lanrara.vsight.remoteapp.ui.AudioLevelView;
import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.SubscriberKit;
import com.vsight.mobildoctor.R;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomActivity extends Activity
        implements SubscriberFragment.SubscriberListener,
        PublisherFragment.PublisherListener,
        SurfaceHolder.Callback,
        AsyncResponse {

    /**
     * Cleared to false in onResume. While true, onStop and onUserLeaveHint keep the call running
     * when this screen goes out of view.
     */
    public static boolean collaborationActive;

    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable. A second press
     * inside that window leaves the room.
     */
    private boolean backPressedOnce;
    /**
     * Holds this activity once onCreate runs, so static methods such as onArStatusChanged can
     * start activities without an instance.
     */
    public static Context appContext;
    /**
     * The one ChatSession for the call, replaced each time setupSession runs. It is static so
     * other screens and the static helpers reach it, and it is null until the first join.
     */
    public static ChatSession session;
    private NotificationManager notificationManager;
    /**
     * Checked before each unbindService call in onResume, onStop and onDestroy and cleared right
     * after, so the connection is unbound at most once per binding.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection;

    /**
     * Created and shown only on the first join from onCreate; setupSession dismisses it after
     * session.join returns.
     */
    private ProgressDialog joiningDialog;
    /**
     * Static handle on the running room screen, set in onCreate. goToLobby, openLobby,
     * disconnectAll, deleteTempFolder and onStop start activities, read resources or finish
     * through it.
     */
    private static Activity roomActivity;
    /**
     * Transparent overlay above the video; drawAnnotations paints the AR collaboration markers on
     * it.
     */
    public static SurfaceView imageSurface;
    private SurfaceHolder surfaceHolder;

    // zoom levels range from 0 to 3
    private static final double maxZoomLevel = 3;
    /**
     * Created in onCreate, registered in onResume and unregistered in onStop.
     * batteryReceiverRegistered records which of the two ran last, so unregisterReceiver runs only
     * for a registered receiver.
     */
    public static BroadcastReceiver batteryReceiver;
    public static IntentFilter batteryFilter;
    /**
     * Cached by publishCameraControls from the capturer's abilities, so resendCameraControls can
     * advertise them again after AR without asking the capturer.
     */
    public static boolean zoomAvailable = false;
    public static boolean flashAvailable = false;
    public static boolean batteryReceiverRegistered = false;

    /**
     * Plays recorded voice-command audio when text-to-speech lacks the language. It is stopped and
     * reset before each new source and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Flipped on every toggle request, even when there is no publisher; onResume only logs it and
     * takes the mute icon from the publisher's own audio state.
     */
    public static boolean publisherMuted = false;
    /**
     * Created in onCreate with an asynchronous init that selects US English. playVoiceCommand
     * switches its language per command, and onDestroy and disconnectAll shut it down.
     */
    private static TextToSpeech tts;
    /**
     * Set before this screen navigates away on purpose (lobby, home, or the session ending) so
     * that onStop does not also run exitRoom.
     */
    public static Boolean leavingRoom = false;
    /**
     * Set by onOpenChat before ChatActivity starts. While true, onStop and onUserLeaveHint do not
     * treat hiding this screen as leaving the call; onResume clears it.
     */
    public static Boolean openingChat = false;
    /**
     * Set when ArActivity is started. While true, the camera-controls stream drops its messages,
     * onStop keeps the call, and onArStatusChanged(false) can close AR. onResume rejoins the
     * session before clearing it.
     */
    public static Boolean openingAr = false;
    /**
     * Last zoom level taken from the camera-controls stream. Zoom requests are computed from it
     * (onZoomIn at level 1 writes 2), and the stream applies the difference to the capturer.
     */
    private static double currentZoom = 0;
    /**
     * Either "on" or "off". The torch is toggled only when a requested state differs from this
     * value, so a repeated "on" does not switch it off again.
     */
    private static String flashState = "off";
    /**
     * While true, drawAnnotations leaves the overlay untouched and updateNavigationArrows hides
     * both arrows.
     */
    public static boolean canvasHidden = false;

    /**
     * Created with the activity on the main thread; reattachPublisherView posts its delayed work
     * here.
     */
    protected Handler handler = new Handler();

    /**
     * Receives the publisher's video from the session; tapping it runs publisherClickListener.
     */
    private ViewGroup publisherView;

    /**
     * One stream per database path. They are static so the static closeSseConnections can close
     * all of them, while endCall closes sessionActiveSse by itself.
     */
    private static ServerSentEvent sessionActiveSse;
    private static ServerSentEvent logsSse;
    private static ServerSentEvent arCollabSse;
    private static ServerSentEvent arStatusSse;
    private static ServerSentEvent cameraControlsSse;

    // fragments
    public SubscriberFragment subscriberFragment;
    public SubscriberQualityFragment subscriberQualityFragment;
    public PublisherFragment publisherFragment;
    protected PublisherStatusFragment publisherStatusFragment;

    // Subscriber Pager view
    private ViewPager subscriberPager;

    // Navigations arrow views
    private ImageView leftArrow;
    private ImageView rightArrow;

    // Audio Only Display
    private RelativeLayout audioOnlyView;
    /**
     * Shows the subscriber's audio level while setAudioOnly has hidden the video.
     */
    private AudioLevelView audioMeter;
    private boolean audioOnly;
    private ProgressBar loadingSpinner;
    /**
     * Kept in a static field. onCreate brings it in front of its sibling views.
     */
    public static ConstraintLayout publisherContainer;

    // Display publisher status view flag
    private boolean showPublisherStatus = false;

    // Chat Elements
    private EditText messageInput;

    /**
     * Receives the stored audio state of the current subscriber in onToggleSubscriberAudio before
     * that state is inverted.
     */
    public static boolean subscribeAudio = true;
    /**
     * Shown in onCreate and dismissed automatically after subscriberDelay ms, or in onDestroy if
     * still open.
     */
    public AlertDialog safetyDialog;
    /**
     * Set by onUserLeaveHint or setAppInBackground, and cleared again in onResume.
     */
    private static boolean leftWhileInRoom = false;

    /**
     * The two scale animations on reactionImage restart each other through their listeners.
     * growAnimator and shrinkAnimator move reactionText's size between 20 and 24 in step with
     * them.
     */
    Animation enlargeAnimation;
    Animation shrinkAnimation;
    TextView reactionText;
    ImageView reactionImage;
    Paint shapePaint, textPaint;
    /**
     * fontSize comes from a dimension resource. padding is half of it and serves as the marker
     * shadow radius and the margin of annotation labels.
     */
    int fontSize, padding;
    float radius;
    Animation.AnimationListener shrinkListener;
    Animation.AnimationListener enlargeListener;
    ValueAnimator growAnimator;
    ValueAnimator shrinkAnimator;
    /**
     * Milliseconds the safety rules dialog stays open before the runnable posted in onCreate
     * dismisses it.
     */
    int subscriberDelay = 4000;

    /**
     * Cleared in onResume. While true, onUserLeaveHint does not mark the user as having left.
     */
    public boolean cameraActive = false;

    /**
     * Looked up in onResume to show mic_on or mic_off according to the publisher's current audio
     * state.
     */
    public ImageButton publisherMuteButton;

    /**
     * Finishes this activity when a dialog button wired to this listener is clicked.
     */
    private DialogInterface.OnClickListener exitRoomListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Maps each marker key to an encoded marker string "color!x!y!label!shape". The color is six
     * hex digits, and x and y are percentages of the overlay size. The AR collaboration stream
     * fills it and drawAnnotations reads it; listenArCollaboration recreates it empty.
     */
    private HashMap<String,String> arCollaborations;

    // Listeners
    private View.OnClickListener publisherClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing until a publisher exists. It then shows the publisher controls, and the
            // AR status controls when setArMode enabled them. With a subscriber present, it also
            // shows the subscriber controls and toggles the navigation arrows.
            if (session.getPublisher() != null) {
                publisherFragment.isPublisherVisible();
                publisherFragment.showPublisherControls();
                if (showPublisherStatus) {
                    publisherStatusFragment.showStatusControls();
                }
                if (session.getSubscriber() != null) {
                    subscriberFragment.setSubscriberWidgetVisible(true);
                    subscriberFragment.showSubscriberControls();
                    updateNavigationArrows();
                }
            }
        }
    };

    /**
     * Builds the path from external storage plus the chat_temp_folder_path string and removes it
     * with a separate "rm -r" process. exec does not wait, so the deletion may still run after
     * this returns. The resource lookup needs roomActivity, and any failure is only printed.
     */
    public static void deleteTempFolder() {
        try {
            String path = Environment.getExternalStorageDirectory() + roomActivity.getResources().getString(R.string.chat_temp_folder_path);
            File dir = new File(path);
            if (dir.exists()) {
                String deleteCmd = "rm -r " + path;
                Runtime runtime = Runtime.getRuntime();
                try {
                    runtime.exec(deleteCmd);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the session-active stream first keeps its listener from opening the lobby on a later
     * "false" message. A null stream throws into the empty catch.
     */
    public static void endCall() {
        try {
            sessionActiveSse.close();
        } catch (Exception e) {

        }
        try {
            Log.i("CHAT ROOM","END CALL CALLED");
            // Asks the cloud function to end the call for the current room with the user's token.
            // The reply arrives asynchronously, and only a reply with a body cancels the lobby's
            // room timer. Exceptions while building the request, such as having no current room,
            // are printed.
            EndCallRequest endCallRequest = new EndCallRequest();
            endCallRequest.setRoom_id(SessionInfo.getInstance().getCurrentRoom().getRoomId());
            endCallRequest.setToken(SessionInfo.getInstance().getToken());
            ApiFactory.createService("CloudFunction").endCall(endCallRequest).enqueue(new Callback<EndCallResponse>() {
                @Override
                public void onResponse(Call<EndCallResponse> call, Response<EndCallResponse> response) {
                    if (response.body() != null) {
                        Log.i("CHAT ROOM","END CALL SUCCEED");
                        LobbyActivity.cancelRoomTimer();
                    } else if (response.errorBody() != null) {
                        Log.i("CHAT ROOM","END CALL FAIL" + response.message());
                    }
                }
                @Override
                public void onFailure(Call<EndCallResponse> call, Throwable t) {
                    Log.i("CHAT ROOM","END CALL FAILURE");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once, on the first join from setupSession. It loads the collaboration already active
     * for this session and downloads it the way listenLogs handles a new collaboration log:
     * objects by key through downloadObjectByKey, anything else by URL through
     * startCollaborationDownload. Errors only show a toast.
     */
    private void fetchActiveCollaboration(){
        ApiFactory.createService("RTDatabase").getCollaborationData(SessionInfo.getInstance().getAccountId(),SessionInfo.getInstance().getCurrentRoom().getRoomId(),SessionInfo.getInstance().getCurrentRoom().getSessionId(),SessionInfo.getInstance().getToken()).enqueue(new Callback<CollaborationResponse>() {
            @Override
            public void onResponse(Call<CollaborationResponse> call, Response<CollaborationResponse> response) {
                if (response.body()!=null){
                    final CollaborationResponse collaboration = response.body();
                    if (collaboration!=null){
                        // Collaboration storage path for this session; the collaboration id is
                        // appended, for example ".../collaborations/" + "c1".
                        final String collabPath = "accounts/" + SessionInfo.getInstance().getAccountId() + "/sessions/" + SessionInfo.getInstance().getCurrentRoom().getRoomId() + "/" + SessionInfo.getInstance().getCurrentRoom().getSessionId() + "/collaborations/";
                        // The download is posted to a new Handler with a 1 ms delay, so it starts
                        // on a later pass of the looper rather than inside this callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!collaboration.getType().equals("object")){
                                    startCollaborationDownload(collaboration.getUrl(), collabPath + collaboration.getId());
                                } else if(collaboration.getType().equals("object")){
                                    downloadObjectByKey(collaboration.getKey(), collabPath + collaboration.getId());
                                }
                            }
                        }, 1);
                    }
                } else if (response.errorBody()!=null){
                    Toast.makeText(ChatRoomActivity.this,"GetActiveCollaboration Error", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<CollaborationResponse> call, Throwable t) {
                Toast.makeText(ChatRoomActivity.this,"GetActiveCollaboration Failure", Toast.LENGTH_LONG).show();
            }
        });
    }

    private String getRoomName() {
        String roomName;
        try {
            // Falls back to an empty title when the room list or the current room is missing.
            roomName = "";
            // Scans every room of the user. If several rooms share the current id the last one
            // wins, and no match leaves the empty title.
            for (UserRoom room : SessionInfo.getInstance().getUserRooms()) {
                if (room.getId().equals(SessionInfo.getInstance().getCurrentRoom().getRoomId())) {
                    roomName = room.getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            roomName = "";
        }
        return roomName;
    }

    /**
     * Called from surfaceCreated. Until this and initTextPaint have run, drawAnnotations finds a
     * null paint and draws nothing.
     */
    private void initShapePaint() {
        // Example: a 24 px font size gives a 12 px padding, used by drawAnnotations as both the
        // marker shadow radius and the label margin.
        fontSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);
        padding = fontSize / 2;
        shapePaint = new Paint();
        shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shapePaint.setStrokeWidth(8);
        shapePaint.setAntiAlias(true);
        // Keeping the overlay on top places the drawn markers above the video surfaces.
        imageSurface.setZOrderOnTop(true);
    }

    /**
     * Labels are left-aligned here, so drawAnnotations right-aligns each one itself by subtracting
     * its measured width from the canvas width.
     */
    private void initTextPaint() {
        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setLinearText(true);
        imageSurface.setZOrderOnTop(true);
    }

    /**
     * Streams this device's AR collaboration node and keeps arCollaborations in step with it,
     * redrawing the overlay on the UI thread after each change. Each message body is JSON with
     * "path" and "data". Path "/" carries the whole node as key to marker string; any other path
     * carries data read as ARCollaborationResponse. A retry error ends the call through exitRoom.
     */
    private void listenArCollaboration(){
        OkSse okSse = new OkSse();
        String path = "accounts/" + SessionInfo.getInstance().getAccountId() + "/sessions/" + SessionInfo.getInstance().getCurrentRoom().getRoomId() + "/" + SessionInfo.getInstance().getCurrentRoom().getSessionId() + "/ar_collaboration/" + SessionInfo.getInstance().getDeviceId();

        Request request = ApiUrlBuilder.buildRequest(path,SessionInfo.getInstance().getToken());

        // The map is recreated before the stream opens, so a second call starts with no markers.
        arCollaborations = new HashMap<>();

        arCollabSse = okSse.newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
                Log.d("sseListenARCollab","onOpen");
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                Log.d("sseListenARCollab","onMessage");
                // A cancel event means this login was replaced elsewhere. The toast is posted
                // first and the thread sleeps 300 ms, so the toast appears before the room is torn
                // down. One with a "null" body is handled below instead, so the room is left once.
                if (event.equals("cancel") && !message.equals("null")){
                    try {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ChatRoomActivity.this, "You are logged in another session.", Toast.LENGTH_LONG).show();
                            }
                        });
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ChatRoomActivity.this.onSessionCancelled();
                }
                try{
                    // A "null" body carries nothing to merge; only the cancel case below looks at
                    // it.
                    if (!message.equals("null")){
                        // If the data part is not a JSON object, for example a deleted node,
                        // getJSONObject throws. The JSONException is printed and the map stays as
                        // it was.
                        final JSONObject info = new JSONObject(message);
                        String path = info.getString("path");
                        final JSONObject obj = info.getJSONObject("data");
                        if (path.equals("/")){
                            Gson gson = new Gson();

                            Type type = new TypeToken<Map<String, String>>() {
                            }.getType();

                            // Gson reads the snapshot as key to string. Its entries are merged
                            // into the existing map, so keys the snapshot no longer has stay in
                            // the map.
                            Map<String, String> map = gson.fromJson(String.valueOf(obj), type);

                            for(Map.Entry<String,String> entry : map.entrySet()) {
                                // An existing key is removed and put back only with a non-empty
                                // value, so an empty value deletes the marker. Example: "m1"
                                // mapped to "" removes m1, while "m1" mapped to a new string
                                // replaces it.
                                if ( arCollaborations.containsKey(entry.getKey())){
                                    // replace value of that
                                    arCollaborations.remove(entry.getKey());
                                    if (!entry.getValue().toString().equals("")){
                                        arCollaborations.put(entry.getKey().toString(), entry.getValue().toString());
                                    }
                                } else {
                                    if (!entry.getValue().toString().equals("")){
                                        arCollaborations.put(entry.getKey().toString(), entry.getValue().toString());
                                    }
                                }
                            }
                            // Stream callbacks do not run on the UI thread, so drawing is posted
                            // there. A failed draw is ignored and the next message draws again.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        drawAnnotations(imageSurface.getHolder());
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        } else {
                            Gson gson = new Gson();
                            // A change below the root is read through ARCollaborationResponse,
                            // whose map holds only the changed keys.
                            ARCollaborationResponse arCollaborationResponse = gson.fromJson(String.valueOf(obj), ARCollaborationResponse.class);
                            HashMap<String, String> map = arCollaborationResponse.getArCollaboration();
                            for(Map.Entry<String,String> entry : map.entrySet()) {
                                // As in a snapshot, an empty value deletes the entry.
                                if ( arCollaborations.containsKey(entry.getKey())){
                                    // replace value of that
                                    arCollaborations.remove(entry.getKey());
                                    if (!entry.getValue().toString().equals("")){
                                        arCollaborations.put(entry.getKey().toString(), entry.getValue().toString());
                                    }
                                } else if (!entry.getValue().toString().equals("")){
                                    arCollaborations.put(entry.getKey().toString(), entry.getValue().toString());
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        drawAnnotations(imageSurface.getHolder());
                                    } catch (Exception e) {
                                        Log.e("DrawARCollaboration", e.toString());
                                    }
                                }
                            });
                        }
                    } else {
                        // This only runs when the message is "null", the one cancel event that
                        // is not handled above.
                        if (event.equals("cancel")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(ChatRoomActivity.this, "You are logged in another session", Toast.LENGTH_LONG).show();
                                }
                            });
                            ChatRoomActivity.this.onSessionCancelled();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {
                Log.d("sseListenARCollab","onComment");
            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                Log.d("sseListenARCollab","onRetryTime");
                return true; // True to use the new retry time received by SSE
            }

            // A retry error on this stream leaves the room through exitRoom, closing the other
            // screens and ending the call.
            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response response) {
                Log.d("sseListenARCollab","onRetryError: ListenARCollaboration");
                exitRoom();
                return true;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
                Log.d("sseListenARCollab","onClosed");
            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                Log.d("sseListenARCollab","onPreRetry");
                return null;
            }
        });
    }

    /**
     * Streams this device's AR kit status node and turns the requests written there into
     * onArStatusChanged calls. onCreate opens it before the session is joined.
     */
    private void listenArStatus() {
        OkSse okSse = new OkSse();
        String arStatusPath = "accounts/" + SessionInfo.getInstance().getAccountId() + "/sessions/" + SessionInfo.getInstance().getCurrentRoom().getRoomId() + "/" + SessionInfo.getInstance().getCurrentRoom().getSessionId() + "/session_data/devices/" + SessionInfo.getInstance().getDeviceId() + "/device_status/arkit";
        Request request = ApiUrlBuilder.buildRequest(arStatusPath, SessionInfo.getInstance().getToken());
        final Gson gson = new GsonBuilder().create();
        arStatusSse = okSse.newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {

            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                // Keep-alive events carry no data and are skipped. Other events are read as
                // {"path":...,"data":{...}}.
                if (!event.equals("keep-alive")) {
                    if (message != null) {
                        try {
                            JSONObject jsonResponse = new JSONObject(message);
                            jsonResponse = jsonResponse.getJSONObject("data");
                            ArStatus status = gson.fromJson(jsonResponse.toString(),ArStatus.class);
                            String arStatus = status.getStatus();

                            // A status node without a "status" field is ignored.
                            if (arStatus == null) {
                                return;
                            }

                            // Only "open" and "close" act. "opened", "closed" and any other value
                            // are ignored, so the "closed" value that setArStatus writes triggers
                            // nothing.
                            switch (arStatus) {
                                case "closed":
                                    break;
                                case "close":
                                    onArStatusChanged(false);
                                    break;
                                case "opened":
                                    break;
                                case "open":
                                    onArStatusChanged(true);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {

            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                return true; // True to use the new retry time received by SSE
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response response) {
                // As with the session, logs and AR collaboration streams, a retry error here ends
                // the call.
                Log.d("sseArStatus","onRetryError: ListenArRequest");
                exitRoom();
                return false;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {

            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                return null;
            }
        });
    }

    /**
     * Streams this device's camera_controls node and applies each requested zoom level or flash
     * state to the custom capturer. publishCameraControls opens it after writing the device's
     * abilities. onZoomIn, onZoomOut, onToggleFlash, voiceZoom and onSwapCamera only write to the
     * node, so their camera changes take effect when this stream delivers them.
     */
    private static void listenCameraControls() {
        OkSse okSse = new OkSse();
        String cameraControlsPath = "accounts/" + SessionInfo.getInstance().getAccountId() + "/sessions/" + SessionInfo.getInstance().getCurrentRoom().getRoomId() + "/" + SessionInfo.getInstance().getCurrentRoom().getSessionId() + "/session_data/devices/" + SessionInfo.getInstance().getDeviceId() + "/camera_controls";
        Request request = ApiUrlBuilder.buildRequest(cameraControlsPath, SessionInfo.getInstance().getToken());
        final Gson gson = new GsonBuilder().create();
        // The call's publisher after AR starts this again, so the earlier stream is closed and
        // each control is applied once.
        if (cameraControlsSse != null) cameraControlsSse.close();
        cameraControlsSse = okSse.newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {

            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                if (!event.equals("keep-alive")) {
                    // While AR is opening or open, control messages are dropped, so changes
                    // written then never reach the capturer.
                    if (message != null && !openingAr) {
                        try {
                            // An emptied node carries nothing to apply.
                            if (!message.equals("{\"path\":\"/\",\"data\":null}")) {
                                // Data that is not a JSON object throws JSONException, which is
                                // printed, and nothing changes.
                                JSONObject jsonResponse = new JSONObject(message);
                                jsonResponse = jsonResponse.getJSONObject("data");
                                // The branch is chosen by searching the raw message text. A root
                                // write naming both keys comes first. A write to one child has
                                // path "/zoom" or "/flash", and its data holds only that child's
                                // fields, so those paths are tested before the bare words. The
                                // bare words then cover root writes that name only one of the two
                                // keys.
                                if (message.toString().contains("flash") && message.toString().contains("zoom")) {
                                    CameraControls cameraControls = gson.fromJson(jsonResponse.toString(), CameraControls.class);
                                    HashMap<String, Object> zoom = cameraControls.getZoom();
                                    HashMap<String, Object> flash = cameraControls.getFlash();

                                    // Gson turns JSON numbers inside an Object map into Double,
                                    // hence the double casts.
                                    if (zoom.get("status") != null && (double) zoom.get("status") > currentZoom) {
                                        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
                                            CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                                            // Jumps of more than one level go through zoom(int)
                                            // with the truncated difference; single steps go
                                            // through zoomIn or zoomOut. Example: currentZoom 0
                                            // and status 3 call zoom(3), status 1 calls zoomIn(),
                                            // and from 3, status 2 calls zoomOut().
                                            if ((double) zoom.get("status") - currentZoom > 1 || (double) zoom.get("status") - currentZoom < -1) {
                                                capturer.zoom((int) ((double) zoom.get("status") - currentZoom));
                                            } else {
                                                capturer.zoomIn();
                                            }
                                        }
                                    } else if (zoom.get("status") != null && (double) zoom.get("status") < currentZoom) {
                                        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
                                            CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                                            if ((double) zoom.get("status") - currentZoom > 1 || (double) zoom.get("status") - currentZoom < -1) {
                                                capturer.zoom((int) ((double) zoom.get("status") - currentZoom));
                                            } else {
                                                capturer.zoomOut();
                                            }
                                        }
                                    }

                                    // The stored level follows the database value even when no
                                    // custom capturer is present. Later deltas are therefore
                                    // computed against the remote state, not the camera's. A camera
                                    // without zoom has no level.
                                    if (zoom.get("status") != null) currentZoom = (double) zoom.get("status");

                                    // The torch toggles only when the requested state differs from
                                    // flashState. flashState changes only when a capturer was
                                    // there to toggle, so without one it keeps its old value.
                                    if (flash.get("status") != null && flash.get("status").equals("on") && flashState.equals("off")) {
                                        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
                                            CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                                            capturer.toggleFlash();
                                            flashState = "on";
                                        }
                                    } else if (flash.get("status") != null && flash.get("status").equals("off") && flashState.equals("on")) {
                                        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
                                            CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                                            capturer.toggleFlash();
                                            flashState = "off";
                                        }
                                    }
                                } else if (message.toString().contains("/zoom")) {
                                    // A "/zoom" write holds the zoom child's own fields, so it is
                                    // read as a plain map instead of through CameraControls.
                                    HashMap<String, Object> zoomControl = gson.fromJson(jsonResponse.toString(), HashMap.class);
                                    if (zoomControl.get("status") != null && (double) zoomControl.get("status") > currentZoom) {
                                        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
                                            CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                                            if ((double) zoomControl.get("status") - currentZoom > 1 || (double) zoomControl.get("status") - currentZoom < -1) {
                                                capturer.zoom((int) ((double) zoomControl.get("status") - currentZoom));
                                            } else {
                                                capturer.zoomIn();
                                            }
                                        }
                                    } else if (zoomControl.get("status") != null && (double) zoomControl.get("status") < currentZoom) {
                                        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
                                            CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                                            if ((double) zoomControl.get("status") - currentZoom > 1 || (double) zoomControl.get("status") - currentZoom < -1) {
                                                capturer.zoom((int) ((double) zoomControl.get("status") - currentZoom));
                                            } else {
                                                capturer.zoomOut();
                                            }
                                        }
                                    }
                                    // As in the combined branch, the stored level follows the
                                    // written value even without a capturer.
                                    if (zoomControl.get("status") != null) currentZoom = (double) zoomControl.get("status");
                                } else if (message.toString().contains("/flash")) {
                                    // Same flash rule as the combined branch, read from the
                                    // "/flash" child's own fields.
                                    HashMap<String, Object> flashControl = gson.fromJson(jsonResponse.toString(), HashMap.class);
                                    if (flashControl.get("status") != null && flashControl.get("status").equals("on") && flashState.equals("off")) {
                                        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
                                            CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                                            capturer.toggleFlash();
                                            flashState = "on";
                                        }
                                    } else if (flashControl.get("status") != null && flashControl.get("status").equals("off") && flashState.equals("on")) {
                                        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
                                            CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                                            capturer.toggleFlash();
                                            flashState = "off";
                                        }
                                    }
                                } else if (message.toString().contains("zoom")) {
                                    // A root write that names only zoom; flash and flashState are
                                    // left as they are.
                                    CameraControls cameraControls = gson.fromJson(jsonResponse.toString(), CameraControls.class);
                                    HashMap<String, Object> zoom = cameraControls.getZoom();

                                    if (zoom.get("status") != null && (double) zoom.get("status") > currentZoom) {
                                        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
                                            CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                                            if ((double) zoom.get("status") - currentZoom > 1 || (double) zoom.get("status") - currentZoom < -1) {
                                                capturer.zoom((int) ((double) zoom.get("status") - currentZoom));
                                            } else {
                                                capturer.zoomIn();
                                            }
                                        }
                                    } else if (zoom.get("status") != null && (double) zoom.get("status") < currentZoom) {
                                        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
                                            CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                                            if ((double) zoom.get("status") - currentZoom > 1 || (double) zoom.get("status") - currentZoom < -1) {
                                                capturer.zoom((int) ((double) zoom.get("status") - currentZoom));
                                            } else {
                                                capturer.zoomOut();
                                            }
                                        }
                                    }

                                    if (zoom.get("status") != null) currentZoom = (double) zoom.get("status");
                                } else if (message.toString().contains("flash")) {
                                    // A root write that names only flash; zoom and currentZoom are
                                    // left as they are.
                                    CameraControls cameraControls = gson.fromJson(jsonResponse.toString(), CameraControls.class);
                                    HashMap<String, Object> flash = cameraControls.getFlash();

                                    if (flash.get("status") != null && flash.get("status").equals("on") && flashState.equals("off")) {
                                        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
                                            CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                                            capturer.toggleFlash();
                                            flashState = "on";
                                        }
                                    } else if (flash.get("status") != null && flash.get("status").equals("off") && flashState.equals("on")) {
                                        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
                                            CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                                            capturer.toggleFlash();
                                            flashState = "off";
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {

            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                return true; // True to use the new retry time received by SSE
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response response) {
                // Unlike the other streams, a retry error here is only logged and the call
                // continues.
                Log.i("","on Retry Error ListenCameraControls");
                return false;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {

            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                return null;
            }
        });
    }

    /**
     * Listens to the session logs: text messages, collaborations, reactions,
     * screenshot and voice command requests.
     * */
    private void listenLogs() {
        // Streams the session's logs node. A root message replays earlier text messages into
        // ChatActivity. Each later message is routed by its type and type2 fields, and a retry
        // error ends the call.
        OkSse okSse = new OkSse();
        final String roomId = SessionInfo.getInstance().getCurrentRoom().getRoomId();
        String sessionId = SessionInfo.getInstance().getCurrentRoom().getSessionId();
        String path = "accounts/" + SessionInfo.getInstance().getAccountId() + "/sessions/" + roomId + "/" + sessionId + "/logs";
        // Collaboration files live under this path; the log's content is appended as the
        // collaboration id.
        final String collabPath = "accounts/" + SessionInfo.getInstance().getAccountId() + "/sessions/" + roomId + "/" + sessionId + "/collaborations/";

        Request request = ApiUrlBuilder.buildRequest(path,SessionInfo.getInstance().getToken());
        logsSse = okSse.newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
                Log.d("sseListenLogs","onOpen");
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                Log.d("sseListenLogs","onMessage");
                // A cancel event leaves the room after a 300 ms pause that lets the toast appear.
                // The message is then still parsed below like any other.
                if (event.equals("cancel")){
                    Log.d("ListenFirebaseRTDLogs", "cancel");
                    try {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ChatRoomActivity.this, "You are logged in another session.", Toast.LENGTH_LONG).show();
                            }
                        });
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ChatRoomActivity.this.onSessionCancelled();
                }
                try{
                    // A "null" body carries no log and is skipped.
                    if (!message.equals("null")){
                        final JSONObject info = new JSONObject(message);

                        String path = info.getString("path");
                        final JSONObject obj = info.getJSONObject("data");

                        if (path.equals("/")){
                            //Here this will iterate over previous messages
                            Map<String, LogResponse> map = new HashMap<>();
                            Gson gson = new Gson();

                            Type type = new TypeToken<Map<String, LogResponse>>() {
                            }.getType();
                            // Only "text" entries of the replay are added. Requests, reactions and
                            // collaborations already in the log are not acted on again.
                            map = gson.fromJson(String.valueOf(obj), type);
                            List<LogResponse> logList = new ArrayList<>(map.values());
                            for (int i=0; i<logList.size(); i++){
                                if (logList.get(i).getType().equals("text")){
                                    ChatActivity.addMessage(logList.get(i).getOwner_info(),logList.get(i).getContent());
                                }
                            }
                        } else {
                            Gson gson = new Gson();
                            LogResponse logResponse = gson.fromJson(String.valueOf(obj), LogResponse.class);

                            // A screenshot request is served only when its content is this
                            // device's id, so requests for other devices are ignored. The capture
                            // is uploaded with the auto-open flag off.
                            if (logResponse.getType().equals("request") && logResponse.getType2().equals("screenshot") && logResponse.getContent().equals(SessionInfo.getInstance().getDeviceId())) {
                                    Log.d("screenshot", "screenshot requested");
                                    takeScreenshot(false);
                            } else if (logResponse.getType().equals("collaboration") && !logResponse.getType2().equals("object")){
                                // Non-object collaborations download by URL; object collaborations
                                // are first looked up by key.
                                startCollaborationDownload(logResponse.getUrl(), collabPath + logResponse.getContent());
                            } else if (logResponse.getType().equals("collaboration") && logResponse.getType2().equals("object")){
                                downloadObjectByKey(logResponse.getKey(),collabPath + logResponse.getContent());
                            } else if (logResponse.getType().equals("text")) {
                                showChatMessage(logResponse);
                            } else if (logResponse.getType().equals("request") && logResponse.getType2().equals("reaction")) {
                                showReaction(logResponse);
                            } else if (logResponse.getType().equals("request") && logResponse.getType2().equals("voicecommand")) {
                                // The language code is appended to the key, so each language
                                // caches its own audio in downloadedFiles. Example: key "greet"
                                // with extra "de" becomes "greet_de".
                                logResponse.setKey(logResponse.getKey() + "_" + logResponse.getExtra());
                                playVoiceCommand(logResponse);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {
                Log.d("sseListenLogs","onComment");
            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                Log.d("sseListenLogs","onRetryTime");
                return true; // True to use the new retry time received by SSE
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response response) {
                Log.d("sseListenLogs","onRetryError: sseListenLogs");
                exitRoom();
                return true;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
                Log.d("sseListenLogs","onClosed");
            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                Log.d("sseListenLogs","onPreRetry");
                return null;
            }
        });
    }

    /**
     * This function listens to room data > session > active
     * and leaves the room once the session is no longer active.
     */
    private void listenSessionActive() {
        // Streams the room's session-active flag, working on the raw message text. Anything
        // containing "true" is ignored. A message containing "false" sends the user to the lobby
        // for this room. A cancel event containing neither word leaves through onSessionCancelled.
        OkSse okSse = new OkSse();
        final String roomId = SessionInfo.getInstance().getCurrentRoom().getRoomId();
        Request request = ApiUrlBuilder.buildRequest("accounts/" + SessionInfo.getInstance().getAccountId() + "/rooms/" + roomId + "/room_data/session/active",SessionInfo.getInstance().getToken());
        sessionActiveSse = okSse.newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
                Log.d("sseSessionActive","onOpen");
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                Log.d("Chat sseSessionActive","onMessage: " + message);
                if (!message.contains("true")){
                    if (message.contains("false")){
                        Log.i("CHAT ROOM","SESSION NOT ACTIVE");
                        // Marked as a planned exit before navigating, so onStop does not also call
                        // exitRoom.
                        leavingRoom = true;
                        closeAllActivities();
                        // The streams, this one included, are closed before openLobby finishes
                        // this screen.
                        ChatRoomActivity.closeSseConnections();
                        ChatRoomActivity.openLobby(SessionInfo.getInstance().getCurrentRoom().getRoomId());
                    } else if (event.equals("cancel")){
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ChatRoomActivity.this, "You are logged in another session", Toast.LENGTH_LONG).show();
                            }
                        });
                        ChatRoomActivity.this.onSessionCancelled();
                    }
                }
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {
                Log.d("sseSessionActive","onComment");
            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                Log.d("sseSessionActive","onRetryTime");
                return true; // True to use the new retry time received by SSE
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response response) {
                Log.d("sseSessionActive","onRetryError: ListenRoomForSessionActive");
                // Losing this stream ends the call.
                exitRoom();
                return true;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
                Log.d("sseSessionActive","onClosed");
            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                Log.d("sseSessionActive","onPreRetry");
                return null;
            }
        });
    }

    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        boolean isPublishAudio = sharedPref.getBoolean("publish_audio", false);
    }


    private static void closeSseConnections() {
        // finish all SSE
        try {
            // Each stream is closed only if it was opened. An exception from any close skips the
            // remaining ones and is logged.
            if (sessionActiveSse != null) sessionActiveSse.close();
            if (logsSse != null) logsSse.close();
            if (arCollabSse != null) arCollabSse.close();
            if (arStatusSse != null) arStatusSse.close();
            if (cameraControlsSse != null) cameraControlsSse.close();
            if(ChatActivity.chatConnection!=null) ChatActivity.chatConnection.close();
        } catch (Exception e){
            Log.e("Quit/sse.close", e.getMessage());
        }
    }

    /**
     * Publishes this device's camera abilities and then listens for control requests. It reads
     * flash and zoom support from the capturer, with flash off and zoom 0 as starting states. It
     * caches the abilities for resendCameraControls, writes them through sendCameraControls and
     * reopens the camera-controls stream.
     */
    public static void publishCameraControls () {
        // Without a publisher nothing is written and the stream is not opened.
        if (session.getPublisher() == null) return;
        // The cast requires the publisher to use CameraCapturer.
        CameraCapturer capturer = (CameraCapturer) session.getPublisher().getCapturer();
        CameraControls cameraControls = new CameraControls();
        // Both flags are reset first, so a camera without a feature leaves its flag false.
        flashAvailable = false;
        HashMap<String, Object> flash = new HashMap<>();

        if (capturer.isFlashSupported()) {
            flashAvailable = true;
            flash.put("available", true);
            flash.put("status", "off");
        } else {
            flash.put("available", false);
        }
        cameraControls.setFlash(flash);
        zoomAvailable = false;
        HashMap<String, Object> zoom = new HashMap<>();
        if (capturer.isZoomSupported()) {
            zoomAvailable = true;
            zoom.put("available", true);
            zoom.put("status", 0);
        } else {
            zoom.put("available", false);
        }
        cameraControls.setZoom(zoom);

        sendCameraControls(cameraControls);
        listenCameraControls();
    }

    /**
     * Writes both controls as unavailable, with flash off and zoom 0. onArStatusChanged calls it
     * just before starting ArActivity, and resendCameraControls later restores the cached
     * abilities. currentZoom and flashState are not touched.
     */
    public static void resetCameraControls () {
        CameraControls cameraControls = new CameraControls();

        HashMap<String, Object> flash = new HashMap<>();
        flash.put("available", false);
        flash.put("status", "off");
        cameraControls.setFlash(flash);

        HashMap<String, Object> zoom = new HashMap<>();
        zoom.put("available", false);
        zoom.put("status", 0);
        cameraControls.setZoom(zoom);

        sendCameraControls(cameraControls);
    }

    /**
     * Restores the cached availability with flash off and zoom 0. currentZoom and flashState are
     * reset to match, because the camera that the call gets back starts at zoom 0 with its torch off.
     */
    public static void resendCameraControls () {
        currentZoom = 0;
        flashState = "off";
        CameraControls cameraControls = new CameraControls();

        HashMap<String, Object> flash = new HashMap<>();
        flash.put("available", flashAvailable);
        flash.put("status", "off");
        cameraControls.setFlash(flash);

        HashMap<String, Object> zoom = new HashMap<>();
        zoom.put("available", zoomAvailable);
        zoom.put("status", 0);
        cameraControls.setZoom(zoom);

        sendCameraControls(cameraControls);
    }

    /**
     * Builds the pulsing reaction display. The two scale animations hand over to each other in
     * their end listeners, so the image keeps growing and shrinking, and each hand-over swaps
     * which ValueAnimator drives the text size. The loop stops only when showReaction's cleanup
     * removes the listeners.
     */
    private void initReactionViews () {
        reactionText = (TextView)findViewById(R.id.reaction_id);
        reactionImage = (ImageView)findViewById(R.id.reaction_image);
        enlargeAnimation = AnimationUtils.loadAnimation(this, R.anim.reaction_scale_enlarge);
        shrinkAnimation = AnimationUtils.loadAnimation(this, R.anim.reaction_scale_shrink);

        enlargeListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // end() jumps growAnimator to its final value of 24 before shrinkAnimator takes
                // the text back toward 20.
                reactionImage.startAnimation(shrinkAnimation);
                growAnimator.end();
                shrinkAnimator.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        shrinkListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Mirror of the enlarge listener: shrinkAnimator jumps to 20 and growAnimator
                // starts the next rise.
                reactionImage.startAnimation(enlargeAnimation);
                shrinkAnimator.end();
                growAnimator.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        // Associate listeners with respective animations
        enlargeAnimation.setAnimationListener(enlargeListener);
        shrinkAnimation.setAnimationListener(shrinkListener);

        // TextView.setTextSize(float) takes sp, so the label pulses between 20 sp and 24 sp, each
        // leg lasting 350 ms.
        growAnimator = ValueAnimator.ofFloat(20, 24);
        shrinkAnimator = ValueAnimator.ofFloat(24, 20);
        growAnimator.setDuration(350);
        shrinkAnimator.setDuration(350);
        growAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (Float) valueAnimator.getAnimatedValue();
                reactionText.setTextSize(value);
            }
        });
        shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (Float) valueAnimator.getAnimatedValue();
                reactionText.setTextSize(value);
            }
        });
    }

    /**
     * Leaves for HomeActivity when HomeActivity.returnToHome was set, consuming that flag, and
     * otherwise for the lobby; then it finishes this screen. Needs roomActivity from onCreate.
     */
    public static void goToLobby () {
        // Set first, so that the onStop triggered by leaving does not also call exitRoom.
        ChatRoomActivity.leavingRoom = true;
        Intent intent;
        if (HomeActivity.returnToHome) {
            intent = new Intent(roomActivity, HomeActivity.class);
            HomeActivity.returnToHome = false;
        } else {
            intent = new Intent(roomActivity, LobbyActivity.class);
        }
        // With CLEAR_TOP, an existing instance of the target is brought back and the activities
        // above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        roomActivity.startActivity(intent);
        roomActivity.finish();
    }

    /* ----------
     building blocks
     ---------- */

    public static void disconnectAll (boolean sessionDropped) {
        // Tears the call down in a fixed order: leave the media session, stop the camera and
        // destroy the publisher, close the streams, cancel the lobby's room timer, end the call on
        // the server, stop text-to-speech, then finish this screen and delete the temp folder. All
        // steps share one try, so an exception skips every later step.
        try {
            if (ChatRoomActivity.session != null) {
                ChatRoomActivity.session.disconnect();
                // A session that has not published yet has no publisher to stop.
                if (ChatRoomActivity.session.getPublisher() != null) {
                    ChatRoomActivity.session.getPublisher().getCapturer().stopCapture();
                    ChatRoomActivity.session.getPublisher().destroy();
                }
            }
            ChatRoomActivity.closeSseConnections();
            LobbyActivity.cancelRoomTimer();
            ChatRoomActivity.endCall();
            if (ChatRoomActivity.tts != null) {
                if (ChatRoomActivity.tts.isSpeaking()) {
                    ChatRoomActivity.tts.stop();
                }
                ChatRoomActivity.tts.shutdown();
            }
            if (roomActivity != null) {
                // true uses finishAndRemoveTask, which also removes the task from the recent apps
                // list; false only finishes.
                if (sessionDropped) {
                    roomActivity.finishAndRemoveTask();
                } else {
                    roomActivity.finish();
                }
                ChatRoomActivity.deleteTempFolder();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a fresh ChatSession, wires the views into it and joins. On the first join
     * (fromOnCreate) it also starts the streams and the initial AR status write. A rejoin after AR
     * skips them, so no stream is opened twice. Any exception is printed and leaves the screen as
     * it is.
     */
    private void setupSession(boolean fromOnCreate) {
        try {
            // Set AudioDevice
            if (Build.VERSION.SDK_INT == 15)
                AudioDeviceManager.setAudioDevice(new SessionAudioDevice(appContext));

            // Init ChatSession
            session = new ChatSession(this);

            publisherView.setOnClickListener(publisherClickListener);

            session.setPublisherViewContainer(publisherView);

            // The pager gets the same click listener, so taps on subscriber pages also show the
            // controls.
            session.setSubscriberPager(subscriberPager, publisherClickListener);

            session.setMessageViews((TextView) findViewById(R.id.textViewMessageDissapear),
                       (ScrollView) findViewById(R.id.scroller));

            session.join();
            joiningDialog.dismiss();

            if (fromOnCreate) {
                fetchActiveCollaboration();
                listenSessionActive();
                listenLogs();
                listenArCollaboration();
                // Writes this device's AR availability with status "closed", a value
                // listenArStatus does not act on.
                setArStatus(HomeActivity.arEnabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts on an AR status request from listenArStatus. "open" starts ArActivity only when AR is
     * enabled, after reporting the camera controls as unavailable. "close" acts only while
     * openingAr is still set: it destroys the publisher, finishes ArActivity and advertises the
     * cached camera abilities again, and the following onResume sees openingAr and rejoins the
     * session.
     */
    public static void onArStatusChanged (boolean status) {
        if (status) {
            // open Ar
            if (HomeActivity.arEnabled) {
                openingAr = true;
                ChatRoomActivity.resetCameraControls();
                Intent i = new Intent(ChatRoomActivity.appContext, ArActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ChatRoomActivity.appContext.startActivity(i);
            }
        } else {
            // close Ar
            if (openingAr) {
                ChatRoomActivity.session.getPublisher().destroy();
                ArActivity.arcoreMode = true;
                ArActivity.currentActivity.finish();
                resendCameraControls();
            }
        }
    }

    /**
     * The dialog is shown only on the first join; a rejoin from onResume goes straight to
     * setupSession.
     */
    private void joinRoom(boolean fromOnCreate) {
        if (fromOnCreate) {
            // Show joining dialog
            this.joiningDialog = new ProgressDialog(ChatRoomActivity.this, R.style.MyTheme);
            this.joiningDialog.setTitle(getString(R.string.joining_room));
            this.joiningDialog.setMessage(getString(R.string.please_wait));
            this.joiningDialog.setCancelable(false);
            this.joiningDialog.setIndeterminate(true);
            this.joiningDialog.show();
        }

        setupSession(fromOnCreate);
    }

    public void restartSession() {
        session.restart();
    }

    @Override
    public void onToggleSubscriberAudio() {
        Log.i("Chat Room","MUTE SUBSCRIBER");
        // With no subscriber nothing changes.
        if (ChatRoomActivity.session.getSubscriber() != null) {
            try {
                // Inverts the stored state for the current subscriber. A missing key yields null,
                // and unboxing it into subscribeAudio throws; the empty catch swallows that, and
                // the subscriber's audio is still toggled below.
                ChatRoomActivity.subscribeAudio = ChatRoomActivity.session.subscriberAudioStates.get(ChatRoomActivity.session.currentSubscriberKey);
                ChatRoomActivity.session.subscriberAudioStates.put(ChatRoomActivity.session.currentSubscriberKey, !ChatRoomActivity.subscribeAudio);
            } catch (Exception e) {

            }
            ChatRoomActivity.session.getSubscriber().setSubscribeToAudio(!ChatRoomActivity.session.getSubscriber().getSubscribeToAudio());
        }
    }

    @Override
    public void onTogglePublisherAudio() {
        Log.i("Chat Room","MUTE PUBLISHER");
        publisherMuted = !publisherMuted;
        if (session.getPublisher() != null) {
            session.getPublisher().setPublishAudio(!session.getPublisher().getPublishAudio());
        }
    }

    /**
     * Shows a toast, then runs the same capture and upload path a remote request uses, with the
     * auto-open flag set.
     */
    @Override
    public void onTakeSnapshot() {
        Toast.makeText(this, "Snapshot requested", Toast.LENGTH_SHORT).show();
        takeScreenshot(true);
    }

    @Override
    public void onZoomIn() {
        // Does not move the camera itself: it writes currentZoom + 1 to the camera_controls node,
        // and the stream applies it. Requests stop at maxZoomLevel 3, so at level 3 nothing is
        // written. The value is a double, matching the casts in the stream.
        if (session.getPublisher() != null && ChatSession.useCustomCapturer && currentZoom < maxZoomLevel) {
            CameraControls cameraControls = new CameraControls();

            HashMap<String, Object> zoom = new HashMap<>();
            zoom.put("available", true);
            zoom.put("status", (currentZoom + 1));
            cameraControls.setZoom(zoom);

            sendCameraControls(cameraControls);
        }
    }

    @Override
    public void onOpenAr() {
        // AR opens only when ARCore support was detected. openingAr keeps onStop from ending the
        // call while ArActivity covers this screen.
        if (HomeActivity.arCoreSupported) {
            openingAr = true;
            Intent i = new Intent(this, ArActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        else
            Toast.makeText(appContext, "Ar is not supported on your device", Toast.LENGTH_SHORT).show();
    }

    /* -----------------
       implemented interface methods
       ----------------- */

    public void lastParticipant(View v) {
        // Moves the pager one page back from the session's current index, then refreshes and shows
        // the subscriber controls for the new page.
        int position = ChatRoomActivity.session.getCurrentIndex() - 1;
        subscriberPager.setCurrentItem(position);
        subscriberFragment.refreshSubscriberControls();
        subscriberFragment.setSubscriberWidgetVisible(true);
    }

    public void exitRoom() {
        // Other screens are closed before teardown, and disconnectAll(true) removes the task as
        // well.
        closeAllActivities();
        disconnectAll(true);
    }

    public void closeAllActivities() {
        Log.i("Chat Room Activity","Close All Activities Called");
        // Each screen is finished in its own try, so a failure in one, such as a screen that is
        // not open, does not keep the others from closing.
        try {
            ImageActivity.finishActivity();
        } catch (Exception e) {

        }
        try {
            PDFActivity.finishActivity();
        } catch (Exception e) {

        }
        try {
            ModelActivity.finishActivity();
        } catch (Exception e) {

        }
        try {
            ChatActivity.finishActivity();
        } catch (Exception e) {

        }
        try {
            LobbyActivity.finishCurrent();
        } catch (Exception e) {

        }
        try {
            ArActivity.finishActivity();
        } catch (Exception e) {

        }
    }

    public void nextParticipant(View v) {
        // Same as lastParticipant, one page forward.
        int position = ChatRoomActivity.session.getCurrentIndex() + 1;
        subscriberPager.setCurrentItem(position);
        subscriberFragment.refreshSubscriberControls();
        subscriberFragment.setSubscriberWidgetVisible(true);
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms finishes the screen, disconnects without removing the
        // task, then opens the lobby or home.
        if (backPressedOnce) {
            super.onBackPressed();
            ChatRoomActivity.disconnectAll(false);
            ChatRoomActivity.goToLobby();
            return;
        }
        backPressedOnce = true;
        Toast.makeText(this, R.string.second_back, Toast.LENGTH_SHORT).show();
        // The posted reset makes the first press expire after 2000 ms; a later press starts over
        // with the toast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    public void onClickSend(View v) {
        // Only a completely empty field is refused; whitespace-only text is sent.
        if(messageInput.getText().toString().compareTo("") == 0) {
            Log.d("Send Message", "Cannot Send - Empty String");
        } else{
            session.sendChatMessage(messageInput.getText().toString());
            messageInput.setText("");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The subscriber's view is removed now and put back 500 ms later by reattachPublisherView.
        // Exceptions are only logged.
        try {
            if (session != null) {
                if (session.getSubscriber() != null) {
                    session.getSubscriberContainer().removeView(session.getSubscriber().getView());
                }
            }
            reattachPublisherView();
        } catch (Exception e) {
            Log.d("onConfigurationChanged", e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The static references are set first because code reached later in onCreate, such as
        // setupSession and the no-network dialog's goToLobby, depends on them.
        appContext = this;
        roomActivity = this;
        this.backPressedOnce = false;

        // Set Default Preference XML Values
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        loadPreferences();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.glass_room_layout_4_3cons);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(R.drawable.bar_icon);

        LayoutInflater inflator = this.getLayoutInflater();
        actionBar.setCustomView(inflator.inflate(R.layout.action_bar, null));

        (findViewById(R.id.lobby_logout)).setVisibility(View.INVISIBLE);
        ((TextView)getActionBar().getCustomView().findViewById(R.id.room_name_title)).setText(getRoomName());

        messageInput = (EditText) findViewById(R.id.message);

        publisherView = ((ViewGroup) findViewById(R.id.publisherview));
        subscriberPager = ((ViewPager) findViewById(R.id.pager));
        leftArrow = ((ImageView) findViewById(R.id.left_arrow));
        rightArrow = ((ImageView) findViewById(R.id.right_arrow));
        audioOnlyView = ((RelativeLayout) findViewById(R.id.audioOnlyView));
        loadingSpinner = ((ProgressBar) findViewById(R.id.loadingSpinner));
        // Kept in a static field and brought in front of its sibling views.
        publisherContainer = ((ConstraintLayout) findViewById(R.id.publisherview222));
        publisherContainer.bringToFront();
        audioMeter = (AudioLevelView) findViewById(R.id.subscribermeter);
        Bitmap icon = BitmapFactory.decodeResource(getResources(),  R.drawable.ic_headset);
        audioMeter.setIcons(icon);

        /* add fragments only when there is no saved instance */
        if(savedInstance == null) {
            // After recreation with saved state the fragment manager restores the fragments
            // itself, so they are added only on a fresh start.
            addSubscriberFragment();
            addPublisherFragment();
            addPublisherStatusFragment();
            addSubscriberQualityFragment();
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        new AlertDialog.Builder(this, R.style.MyTheme)
                .setView(getLayoutInflater().inflate(R.layout.glass_room_layout_4_3cons, null));

        // The overlay is transparent and drawn above the video. This activity's surfaceCreated
        // prepares the paints that drawAnnotations needs.
        imageSurface = (SurfaceView) findViewById(R.id.image_surface);
        imageSurface.getHolder().addCallback(this);
        imageSurface.setWillNotDraw(false);
        imageSurface.setZOrderOnTop(true);
        surfaceHolder = imageSurface.getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        // Initialization is asynchronous. On success US English is selected, and a missing or
        // unsupported language is only logged.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.US);
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.i("TextToSpeech", "US missing data or language not supported");
                    }
                }
            }
        });

        mediaPlayer = new MediaPlayer();

        // Without mobile data or Wi-Fi the room is not joined. An alert explains, and on API 17
        // and later, where the builder has setOnDismissListener, dismissing it leaves through
        // goToLobby.
        if(isNetworkAvailable()){
            joinRoom(true);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyTheme);

            alert.setTitle(getResources().getString(R.string.internet_fail_title));
            alert.setMessage(getResources().getString(R.string.internet_fail_msg));
            alert.setPositiveButton(android.R.string.ok, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ChatRoomActivity.goToLobby();
                    }
                });
            }
            alert.show();
        }

        //Battery receiver setup.
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Level as reported by EXTRA_LEVEL, 0 when absent. Charging counts both the
                // charging and the full status.
                int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                // Each battery change is written to this device's battery node.
                uploadBattery(batteryLevel, charging);
            }
        };
        batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        initReactionViews();

        // Put up safety rules dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyTheme);
        // The safety rules dialog is cancelable, and a runnable closes it after subscriberDelay
        // ms.
        builder.setTitle(R.string.safety_rules_title);
        builder.setMessage(R.string.safety_rules_text).setCancelable(true)
                .setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        safetyDialog = builder.create();

        safetyDialog.show();

        final Handler handler = new Handler();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(safetyDialog.isShowing()){
                    safetyDialog.dismiss();
                }
            }
        };

        // Closing the dialog earlier removes the pending runnable, so the runnable does not fire
        // later.
        safetyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);
            }
        });

        handler.postDelayed(runnable, subscriberDelay);

        // The AR status stream is opened even when the room was not joined.
        listenArStatus();
    }

    /**
     * Releases what this screen created: the safety dialog if still shown, the notification, the
     * session connection, a bound service, text-to-speech and the media player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (safetyDialog.isShowing()) {
            safetyDialog.dismiss();
        }
        notificationManager.cancel(ClearNotificationService.notificationId);

        if(session != null) {
            session.disconnect();
        }

        // Unbind from notification service
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        if (tts != null) {
            tts.shutdown();
        }
        mediaPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Detaches the subscriber's video; onResume puts it back through
            // reattachPublisherView.
            if (session != null) {
                if (session != null) {
                    if (session.getSubscriber() != null) {
                        session.getSubscriberContainer().removeView(session.getSubscriber().getView());
                    }
                }
            }
        } catch (Exception e) {
            Log.d("onPause", e.getMessage());
        }
    }

    public void onPublisherViewClick(View v) {
        // Taps on the subscriber's video then show the controls, like taps on the publisher.
        if (session != null && session.getSubscriber() != null)
            session.getSubscriber().getView().setOnClickListener(publisherClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // VOICE HELP
        try {
            // The spoken commands available on this screen are broadcast as voice help, rebuilt
            // from string resources each time the screen resumes.
            ArrayList<String> helpCommands = new ArrayList<String>();
            helpCommands.add(getResources().getString(R.string.toggle_mic));
            helpCommands.add(getResources().getString(R.string.open_chat));
            helpCommands.add(getResources().getString(R.string.take_photo));
            helpCommands.add(getResources().getString(R.string.zoom_in));
            helpCommands.add(getResources().getString(R.string.zoom_out));
            helpCommands.add(getResources().getString(R.string.toggle_flsh));
            helpCommands.add(getResources().getString(R.string.toggle_subscriber));
            helpCommands.add(getResources().getString(R.string.end_call_title));
            VoiceHelpBroadcaster.broadcastHelpCommands(helpCommands, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        collaborationActive = false;

        if (serviceBound) {
            unbindService(serviceConnection);
            this.stopService(new Intent("com.lanrara.vsight.remoteapp.services.ClearNotificationService"));
            serviceBound = false;
        }

        // Coming back from AR: the session is left and joined again without reopening the streams,
        // and the flag is cleared.
        if (openingAr) {
            session.disconnect();
            joinRoom(false);
            openingAr = false;
        }

        if (session != null) {
            session.onResume();
            try {
                Log.i("TOGGLE MIC", "publisherMuted: " + publisherMuted);
                publisherMuteButton = (ImageButton) findViewById(R.id.mutePublisher);
                // The icon follows the publisher's own audio state; with no publisher the lookup
                // throws and is printed.
                publisherMuteButton.setImageResource(session.getPublisher().getPublishAudio() ? R.drawable.mic_on : R.drawable.mic_off);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returning to this screen clears every navigation flag, so the next time it is hidden
        // onStop ends the call unless a flag is set again.
        openingAr = false;
        notificationManager.cancel(ClearNotificationService.notificationId);
        reattachPublisherView();
        cameraActive = false;
        openingChat = false;
        openingAr = false;
        // Paired with the unregister in onStop.
        this.registerReceiver(batteryReceiver, batteryFilter);
        batteryReceiverRegistered = true;

        if (leftWhileInRoom) {
            leftWhileInRoom = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        // The receiver is registered in onResume, and unregistered here.
        if (batteryReceiverRegistered) {
            roomActivity.unregisterReceiver(batteryReceiver);
            batteryReceiverRegistered = false;
        }

        // A screen being finished without a planned exit only clears the notification. A screen
        // merely hidden, with no collaboration, chat or AR in progress and no planned exit, ends
        // the call; pressing Home during a call reaches exitRoom this way. A planned exit
        // (leavingRoom) does neither.
        if (isFinishing() && !leavingRoom) {
            notificationManager.cancel(ClearNotificationService.notificationId);
        } else if (!collaborationActive && !leavingRoom && !openingChat && !openingAr) {
            notificationManager.cancel(ClearNotificationService.notificationId);
            exitRoom();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d("life","ChattRoomActivity onUserLeaveHint called");
        // Only marks the user as away; the call itself is ended, if at all, by onStop.
        if (!collaborationActive && !openingChat && !leavingRoom && !openingAr && !cameraActive) {
            Log.d("life","ChattRoomActivity onUserLeaveHint called isCollaborationActive:false");
            leftWhileInRoom = true;
        }
    }

    public ProgressBar getLoadingSpinner() {
        return loadingSpinner;
    }

    /**
     * Called when DownloadTask finishes a voice-command file. The file at output plays at once,
     * and its path is stored under key, so a later command with the same key plays from
     * downloadedFiles without downloading again.
     */
    @Override
    public void processFinish(String output, String key) {
        Log.i("ChatRoomAcitivity","Donwload finished: output: " + output + ", key: " + (key));

        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(output);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        downloadedFiles.put(key, output);
    }

    /* -----------------
       getters
       ----------------- */

    public ChatSession getChatSession() {
        return session;
    }

    /* -----------------
       fragments
       ----------------- */

    public void addPublisherFragment() {
        // The transaction is committed asynchronously, so the fragment's views exist only after it
        // runs.
        publisherFragment = new PublisherFragment();
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_pub_container, publisherFragment).commit();
    }

    public void addPublisherStatusFragment() {
        publisherStatusFragment = new PublisherStatusFragment();
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_pub_status_container, publisherStatusFragment).commit();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The paints are created once the surface exists; drawAnnotations draws nothing before
        // that.
        initShapePaint();
        initTextPaint();
        imageSurface.setZOrderOnTop(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void addSubscriberFragment() {
        subscriberFragment = new SubscriberFragment();
        getFragmentManager().beginTransaction().add(R.id.fragment_sub_container, subscriberFragment).commit();
    }

    public void addSubscriberQualityFragment() {
        subscriberQualityFragment = new SubscriberQualityFragment();
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_sub_quality_container, subscriberQualityFragment).commit();
    }

    /* -----------------
       helper functions
       ----------------- */

    public boolean isNetworkAvailable() {
        // Only a connected mobile or Wi-Fi network counts; any other network type, or an
        // exception, gives false.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                return true;
            else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    return true;
                else
                    return false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void voiceZoom (View v) {
        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
            // The view's tag holds a 1-based level and status is the tag minus 1, so tag "3"
            // writes zoom 2. A non-numeric tag throws NumberFormatException. Like onZoomIn, it
            // only writes to the database, but with no upper check.
            int voiceZoom = Integer.parseInt(v.getTag().toString());

            CameraControls cameraControls = new CameraControls();

            HashMap<String, Object> zoom = new HashMap<>();
            zoom.put("available", true);
            zoom.put("status", (voiceZoom - 1));
            cameraControls.setZoom(zoom);

            sendCameraControls(cameraControls);
        }
    }

    /**
     * Told by the app when one of its other screens was closed because the user left the app;
     * the call stays, and coming back to it clears the mark.
     */
    public static void setAppInBackground(boolean inBackground) {
        leftWhileInRoom = inBackground;
    }

    /**
     * A cancel event on a stream leaves the room through exitRoom.
     */
    public void onSessionCancelled() {
        exitRoom();
    }

    public void reattachPublisherView() {
        try {
            // Re-adds the subscriber's video to its container 500 ms later on the main handler,
            // undoing the removals in onPause and onConfigurationChanged. Failures are only
            // logged.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (session != null) {
                            if (session.getSubscriber() != null) {
                                ChatRoomActivity.session.getSubscriberContainer().addView(session.getSubscriber().getView());
                            }
                        }
                    } catch (Exception e) {
                        Log.d("reloadInterface1", e.getMessage());
                    }
                }
            }, 500);
        } catch (Exception e) {
            Log.d("reloadInterface2", e.getMessage());
        }
    }

    /**
     * Places the subscriber quality panel above whatever occupies the bottom. In portrait the
     * bottom margin is the publisher view height plus 10 dp, replaced by the status panel height
     * plus 10 dp when that panel is visible and enabled, or 10 dp when neither shows. In landscape
     * it is 0. Example: density 2 and a 300 px publisher view give 320 px.
     */
    public void updateSubscriberMargins() {
        if(ChatRoomActivity.session.getSubscribers() != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subscriberQualityFragment.getQualityContainer().getLayoutParams();

            int margin = 0;
            boolean showPublisher = publisherFragment.isPublisherVisible();
            boolean showPublisherStatus = publisherStatusFragment.isStatusVisible();

            RelativeLayout.LayoutParams pubViewParams = (RelativeLayout.LayoutParams) publisherFragment.getPublisherContainer().getLayoutParams();
            RelativeLayout.LayoutParams pubStatusParams = (RelativeLayout.LayoutParams) publisherStatusFragment.getStatusContainer().getLayoutParams();

            int changeOrientation = getResources().getConfiguration().orientation;
            if(changeOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if(showPublisher){
                    margin = pubViewParams.height + dpToPx(10);
                }
                if (showPublisherStatus && this.showPublisherStatus) {
                    margin = pubStatusParams.height + dpToPx(10);
                }
                if(margin == 0){
                    margin = dpToPx(10);
                }
                params.rightMargin = dpToPx(10);
            }
            params.bottomMargin = margin;

            subscriberQualityFragment.getQualityContainer().setLayoutParams(params);
        }

    }

    public void updateNavigationArrows() {
        if (canvasHidden) {
            leftArrow.clearAnimation();
            rightArrow.clearAnimation();

            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);

            return;
        }

        boolean show;

        // With one subscriber or none there is nothing to page to, so the arrows are hidden.
        if(session.getSubscribers().size() <= 1 || canvasHidden) {
            show = false;
        } else {
            // Each call flips the arrows: hidden arrows fade in over 500 ms and visible ones fade
            // out, with fillAfter keeping the final alpha.
            show = leftArrow.getVisibility() == View.GONE;

            leftArrow.clearAnimation();
            rightArrow.clearAnimation();

            AlphaAnimation alphaAnimation = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
            alphaAnimation.setDuration(500);
            alphaAnimation.setFillAfter(true);

            leftArrow.startAnimation(alphaAnimation);
            rightArrow.startAnimation(alphaAnimation);
        }


        if(show) {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
            // Showing the arrows also shows the subscriber widget and, with a publisher, the
            // status panel.
            if (session.getPublisher() != null) publisherStatusFragment.setStatusVisible(true);
            subscriberFragment.setSubscriberWidgetVisible(true);
        } else {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);

            leftArrow.clearAnimation();
            rightArrow.clearAnimation();
        }
    }

    /**
     * Converts the frame to a JPEG at quality 100 and uploads it, using the session's jpg path as
     * the multipart field name and a VS_ timestamp as the file name. On an "ok" reply it writes
     * both the session log entry and the session file entry.
     */
    private void takeScreenshot(boolean openImage){
        // True opens the image for others (manual snapshot); false comes from a remote request.
        // The screenshot is the capturer's last NV21 preview frame, not a render of the screen.
        // Without a frame nothing is sent.
        byte [] screenshot = CameraCapturer.getLastFrame();
        if (screenshot != null){
            try {
                YuvImage yuvImageScreenshot = new YuvImage(screenshot, ImageFormat.NV21, CameraCapturer.frameWidth, CameraCapturer.frameHeight, null);
                // The 180-degree copy is built for every frame but used only on the device whose
                // Build.PRODUCT is "m400".
                YuvImage yuvImageScreenshotRotated = new YuvImage(rotateYuv(yuvImageScreenshot.getYuvData(), CameraCapturer.frameWidth, CameraCapturer.frameHeight), ImageFormat.NV21, CameraCapturer.frameWidth, CameraCapturer.frameHeight,null);

                YuvImage finalImage;
                if(Build.PRODUCT.equals("m400")){
                    finalImage = yuvImageScreenshotRotated;
                } else {
                    finalImage = yuvImageScreenshot;
                }
                ByteArrayOutputStream imageByteArrayOutputStream = new ByteArrayOutputStream();
                finalImage.compressToJpeg(new Rect(0, 0, CameraCapturer.frameWidth, CameraCapturer.frameHeight), 100, imageByteArrayOutputStream);

                byte[] data = imageByteArrayOutputStream.toByteArray(); //full camera image
                String basePath = "accounts/" + SessionInfo.getInstance().getAccountId() + "/sessions/" + SessionInfo.getInstance().getCurrentRoom().getRoomId() + "/" + SessionInfo.getInstance().getCurrentRoom().getSessionId() + "/jpg";
                RequestBody rbFile = RequestBody.create(MediaType.parse("image/jpeg"), data);
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss");
                MultipartBody.Part image = MultipartBody.Part.createFormData(basePath,"VS_" + sf.format(new Date()) + ".jpg",rbFile);

                final int size = data.length;

                // The upload is asynchronous. The reply's body status must be "ok" before anything
                // is written to the database; other outcomes are only logged.
                ApiFactory.createService("CloudFunction").uploadFile(SessionInfo.getInstance().getToken(),"screenshot",size,image).enqueue(new Callback<UploadResponse>() {
                    @Override
                    public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                        if (response.body() != null){
                            UploadResponse body = response.body();
                            if (body.getStatus().equals("ok")) {
                                // write screenshot data to rtdb
                                writeScreenshotLog(body, openImage);
                                // write screenshot data to file
                                writeScreenshotFile(body);
                            }
                            else {
                                Log.d("screenshot status nok", body.getStatus());
                            }


                        } else if (response.errorBody() != null) {
                            Log.d("screenshot","uploadScreenshot file errorbody " + response.errorBody().toString());
                        }
                    }
                    @Override
                    public void onFailure(Call<UploadResponse> call, Throwable t) {
                        Log.d("screenshot","uploadScreenshot file failure " + t.getMessage());
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("screenshot","uploadScreenshot exception e: " + e.getMessage());
            }
        }
    }

    /**
     * Shows a reaction over whichever viewer is open: the image viewer first, then the PDF viewer,
     * otherwise this screen. Here "thumb-down" shows the down icon and any other content the up
     * icon, under the sender's name, pulsing until the 2100 ms runnable hides both views.
     */
    private void showReaction (final LogResponse logResponse) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ImageActivity.activityAlive) {
                        ImageActivity.showReaction(logResponse.getContent(), logResponse.getOwner_info());
                    } else if (PDFActivity.isActive) {
                        PDFActivity.showReaction(logResponse.getContent(), logResponse.getOwner_info());
                    } else {
                        if (logResponse.getContent().equals("thumb-down")) {
                            reactionImage.setImageResource(R.drawable.baseline_thumb_down_white_48dp);
                        } else {
                            reactionImage.setImageResource(R.drawable.baseline_thumb_up_white_48dp);
                        }
                        reactionText.setText(logResponse.getOwner_info());
                        reactionText.setVisibility(View.VISIBLE);
                        reactionImage.setVisibility(View.VISIBLE);
                        // The listeners are attached again each time because the previous
                        // reaction's cleanup removed them.
                        enlargeAnimation.setAnimationListener(enlargeListener);
                        shrinkAnimation.setAnimationListener(shrinkListener);
                        reactionImage.startAnimation(enlargeAnimation);
                        growAnimator.start();

                        // clear animation after 2100 ms
                        new Handler().postDelayed (new Runnable() {
                            @Override
                            public void run() {
                                // Cancelling the animators and detaching the listeners ends the
                                // enlarge/shrink loop before both views are hidden.
                                growAnimator.cancel();
                                shrinkAnimator.cancel();
                                growAnimator.removeAllListeners();
                                shrinkAnimator.removeAllListeners();
                                enlargeAnimation.setAnimationListener(null);
                                shrinkAnimation.setAnimationListener(null);
                                reactionImage.setVisibility(View.INVISIBLE);
                                reactionText.setVisibility(View.INVISIBLE);
                            }
                        }, 2100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the object with the given key and downloads its files.
     * @param objectKey object name
     */
    private void downloadObjectByKey(String objectKey, final String firebaseFile) {
        // Looks up the object by key, then hands its file list and the collaboration path to
        // downloadObjectFile. A failed or empty reply downloads nothing.
        ApiFactory.createService("RTDatabase").getObject(SessionInfo.getInstance().getAccountId(),SessionInfo.getInstance().getCurrentRoom().getRoomId(),SessionInfo.getInstance().getCurrentRoom().getSessionId(),objectKey,SessionInfo.getInstance().getToken()).enqueue(new Callback<ObjectResponse>() {
            @Override
            public void onResponse(Call<ObjectResponse> call, Response<ObjectResponse> response) {
                if (response.body()!=null){
                    final ObjectResponse objectResponse = response.body();
                    downloadObjectFile(objectResponse, firebaseFile);
                } else {
                    response.errorBody();
                }
            }

            @Override
            public void onFailure(Call<ObjectResponse> call, Throwable t) {
            }
        });
    }

    @Override
    public void onToggleFlash() {
        if (session.getPublisher() != null && ChatSession.useCustomCapturer) {
            // Requests the opposite of flashState through the database; the torch changes only
            // when the stream delivers the write.
            String torch = flashState.equals("off") ? "on" : "off";

            CameraControls cameraControls = new CameraControls();

            HashMap<String, Object> flash = new HashMap<>();
            flash.put("available", true);
            flash.put("status", torch);
            cameraControls.setFlash(flash);

            sendCameraControls(cameraControls);
        }
    }

    @Override
    public void onOpenChat() {
        // Set first, so onStop and onUserLeaveHint keep the call while ChatActivity covers this
        // screen.
        openingChat = true;
        Intent i = new Intent(roomActivity, ChatActivity.class);
        roomActivity.startActivity(i);
    }

    /**
     * Writes level and charging state to this device's battery node; the reply is not used.
     */
    public void uploadBattery(int batteryLevel, boolean batteryCharging) {
        final Battery battery = new Battery();
        battery.setAvailable(true);
        battery.setCharging(batteryCharging);
        battery.setLevel(batteryLevel);
        ApiFactory.createService("RTDatabase").updateBattery(SessionInfo.getInstance().getAccountId(),SessionInfo.getInstance().getCurrentRoom().getRoomId(),SessionInfo.getInstance().getCurrentRoom().getSessionId(),SessionInfo.getInstance().getDeviceId(),SessionInfo.getInstance().getToken(),battery).enqueue(new Callback<Battery>() {
            @Override
            public void onResponse(Call<Battery> call, Response<Battery> response) {
                if (response.body()!=null){
                    final Battery body = response.body();
                } else {
                    response.errorBody();
                }
            }

            @Override
            public void onFailure(Call<Battery> call, Throwable t) {
            }
        });
    }

    public void setArMode(boolean arMode){
        // Remembered for publisherClickListener and updateSubscriberMargins, which show the status
        // panel only while it is set.
        showPublisherStatus = arMode;
        if (arMode) {
            publisherStatusFragment.setArModeEnabled(true);
            publisherFragment.setPublisherWidgetVisible(true);
            publisherFragment.initPublisherUI();
            if (session.getSubscriber() != null) {
                subscriberFragment.setSubscriberWidgetVisible(true);
            }
        } else {
            publisherStatusFragment.setArModeEnabled(false);
        }
    }

    @Override
    public void onSwapCamera() {
        if (session.getPublisher() != null) {
            if (ChatSession.useCustomCapturer) {
                CameraCapturer capturer = (CameraCapturer)session.getPublisher().getCapturer();
                // The custom capturer alternates between camera indexes 0 and 1, then the new
                // camera's abilities are advertised with flash off and zoom 0, and flashState is
                // reset to match.
                if (capturer.getCameraIndex() == 0) {
                    capturer.swapCamera(1);
                } else {
                    capturer.swapCamera(0);
                }
                CameraControls cameraControls = new CameraControls();

                HashMap<String, Object> flash = new HashMap<>();
                if (capturer.isFlashSupported()) {
                    flash.put("available", true);
                    flash.put("status", "off");
                } else {
                    flash.put("available", false);
                }
                flashState = "off";
                cameraControls.setFlash(flash);

                HashMap<String, Object> zoom = new HashMap<>();
                if (capturer.isZoomSupported()) {
                    zoom.put("available", true);
                    zoom.put("status", 0);
                } else {
                    zoom.put("available", false);
                }
                cameraControls.setZoom(zoom);

                // currentZoom is left unchanged, so the stream handles this zoom-0 write relative
                // to it. From level 2, for example, the stream calls zoom(-2) on the new camera.
                sendCameraControls(cameraControls);

            } else {
                // Without the custom capturer the publisher switches cameras by itself, and no
                // controls are written.
                session.getPublisher().swapCamera();
            }
        }
    }

    /**
     * Opens the lobby for this room id, passed as "Static_Room_Id", and finishes this screen.
     */
    private static void openLobby(final String roomId){
        // Keeps the onStop that follows from calling exitRoom.
        leavingRoom = true;
        Intent intent = new Intent(roomActivity, LobbyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(0);
        Bundle extras = new Bundle();
        extras.putString("Static_Room_Id", roomId);
        intent.putExtras(extras);
        roomActivity.startActivity(intent);
        roomActivity.finish();
    }


    /**
     * Reports AR availability for this device with status "closed", a value listenArStatus does
     * not act on.
     */
    public void setArStatus(boolean isAR){
        ArStatus arStatus = new ArStatus();
        arStatus.setAvailable(isAR);
        arStatus.setStatus("closed");
        ApiFactory.createService("RTDatabase").updateArStatus(SessionInfo.getInstance().getAccountId(),SessionInfo.getInstance().getCurrentRoom().getRoomId(),SessionInfo.getInstance().getCurrentRoom().getSessionId(),SessionInfo.getInstance().getDeviceId(),SessionInfo.getInstance().getToken(),arStatus).enqueue(new Callback<ArStatus>() {
            @Override
            public void onResponse(Call<ArStatus> call, Response<ArStatus> response) {
                if (response.body()!=null){
                    final ArStatus body = response.body();
                } else {
                    response.errorBody();
                }
            }
            @Override
            public void onFailure(Call<ArStatus> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onZoomOut() {
        // Mirror of onZoomIn: writes currentZoom - 1 only while the level is above 0, so this
        // button never requests a level below 0.
        if (session.getPublisher() != null && ChatSession.useCustomCapturer && currentZoom > 0) {
            CameraControls cameraControls = new CameraControls();

            HashMap<String, Object> zoom = new HashMap<>();
            zoom.put("available", true);
            zoom.put("status", (currentZoom - 1));
            cameraControls.setZoom(zoom);

            sendCameraControls(cameraControls);
        }
    }

    @Override
    public void onToggleNavigationArrows() {
        updateNavigationArrows();
    }

    // rotates an NV21 frame by 180 degrees
    private static byte[] rotateYuv(byte[] src, int width, int height) {
        // Turns an NV21 frame by 180 degrees. The Y plane is copied back to front, and the
        // interleaved chroma pairs are taken back to front while each pair keeps its byte order.
        byte[] dest =  new byte[width * height * 3 / 2];
        int i = 0;
        // Example: width 4 and height 2 give imageSize 8 and a 12-byte output. Bytes 0 to 7 are
        // src 7 down to 0, followed by src 10, 11, 8, 9.
        int imageSize = width * height;

        for (int y = imageSize - 1; y >= 0; y--)
            dest[i++] = src[y];

        for (int x = imageSize * 3 / 2 - 1; x >= imageSize; x = x - 2) {
            dest[i++] = src[x - 1];
            dest[i++] = src[x];
        }
        return dest;
    }

    /**
     * Maps a voice-command key, with its language suffix, to the local path of its downloaded
     * audio; processFinish fills it.
     */
    private Map<String, String> downloadedFiles = new HashMap<>();

    private void playVoiceCommand(LogResponse logResponse) {
        String language = logResponse.getExtra();
        // The extra field names the language. When text-to-speech cannot speak it, a recorded file
        // plays instead: from the cache if this key was downloaded before, otherwise after
        // DownloadTask fetches it and calls processFinish.
        int result = tts.setLanguage(new Locale(language));
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            if (downloadedFiles.containsKey(logResponse.getKey())) {
                Log.i("ChatRoomAcitivity","Already downloaded: " + downloadedFiles.get(logResponse.getKey()));
                try {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(downloadedFiles.get(logResponse.getKey()));
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String fileUrl = logResponse.getUrl();
                DownloadTask downloadTask = new DownloadTask(appContext, logResponse.getType2());
                downloadTask.execute(fileUrl, logResponse.getKey());
                downloadTask.listener = this;
            }
        } else {
            // Otherwise the content is spoken, queued behind anything already being spoken.
            String text = logResponse.getContent();
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        }
    }

    /**
     * Writes the given controls to this device's camera_controls node, the node
     * listenCameraControls watches. The reply is not used, and failures are ignored.
     */
    private static void sendCameraControls(CameraControls cameraControls) {
        ApiFactory.createService("RTDatabase").updateCameraControls(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), SessionInfo.getInstance().getDeviceId(), SessionInfo.getInstance().getToken(),cameraControls).enqueue(new Callback<CameraControls>() {
            @Override
            public void onResponse(Call<CameraControls> call, Response<CameraControls> response) {
                if (response.body()!=null){
                    final CameraControls body = response.body();
                } else {
                    response.errorBody();
                }
            }
            @Override
            public void onFailure(Call<CameraControls> call, Throwable t) {
            }
        });
    }

    /**
     * Every text message is added to ChatActivity's list. It is also shown in an open image or PDF
     * viewer, and on this screen's overlay only when none of those three is active.
     */
    private void showChatMessage (final LogResponse message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ImageActivity.activityAlive) {
                        ImageActivity.showChatMessage(message.getOwner_info() + ": " + message.getContent());
                    }
                    if (PDFActivity.isActive) {
                        PDFActivity.showChatMessage(message.getOwner_info() + ": " + message.getContent());
                    }
                    ChatActivity.addMessage(message.getOwner_info(),message.getContent());
                    if (! (ChatActivity.isActive || ImageActivity.activityAlive || PDFActivity.isActive)) {
                        ChatRoomActivity.session.displayMessage(message.getOwner_info(), message.getContent()); // for simple text without ChatActivity
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts a session log built from the upload reply, with auto_open carrying the flag passed to
     * takeScreenshot. Results are only logged.
     */
    private void writeScreenshotLog(UploadResponse uploadResponse, boolean openScreenshot) {
        SessionLog sessionLog = new SessionLog(uploadResponse);
        sessionLog.setAuto_open(openScreenshot);
        ApiFactory.createService("RTDatabase").postSessionLog(SessionInfo.getInstance().getAccountId(),SessionInfo.getInstance().getCurrentRoom().getRoomId(),SessionInfo.getInstance().getCurrentRoom().getSessionId(),SessionInfo.getInstance().getToken(),sessionLog).enqueue(new Callback<LogResponse>() {
            @Override
            public void onResponse(Call<LogResponse> call, Response<LogResponse> response) {
                if (response.body()!=null){
                    Log.d("screenshot","WriteScreenshotToLog body " +response.body().toString());
                } else if (response.errorBody()!=null){
                    Log.d("screenshot","WriteScreenshotToLog errorbody : " + response.errorBody().toString());
                }
            }
            @Override
            public void onFailure(Call<LogResponse> call, Throwable t) {
                Log.d("screenshot","WriteScreenshotToLog failure : " + t.getMessage());
            }
        });
    }

    /**
     * Records the uploaded screenshot as a session file entry. Results are only logged.
     */
    private void writeScreenshotFile(UploadResponse uploadResponse) {
        UserFirebaseFile firebaseFile = new UserFirebaseFile(uploadResponse);
        ApiFactory.createService("RTDatabase").postSessionFile(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), SessionInfo.getInstance().getToken(), firebaseFile).enqueue(new Callback<FileResponse>() {
            @Override
            public void onResponse(Call<FileResponse> call, Response<FileResponse> response) {
                if (response.body() != null) {
                    Log.d("screenshot", "WriteScreenshotToFirebaseFile body " + response.body().toString());
                } else if (response.errorBody() != null) {
                    Log.d("screenshot", "WriteScreenshotToFirebaseFile errorbody " + response.errorBody().toString());
                }
            }

            @Override
            public void onFailure(Call<FileResponse> call, Throwable t) {
                Log.d("screenshot", "WriteScreenshotToFirebaseFile failure " + t.getMessage());
            }
        });
    }

    /**
     * Downloads a collaboration file on the UI thread.
     * @param url - url of the file to download
     * @param suffix - collaboration path passed on to the download task
     */
    private void startCollaborationDownload(final String url,final String suffix){
        try {
            // Callers include stream callbacks, so the task is created and started on the UI
            // thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    DownloadTask downloadTask = new DownloadTask(appContext, "collaboration");
                    downloadTask.execute(url,suffix);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadObjectFile(ObjectResponse objectResponse, String firebaseFile) {
        // The first execute argument is left empty. The files come from the object response, and
        // the second argument is the collaboration path.
        FileDownloadTask fileDownloadTask = new FileDownloadTask(appContext, objectResponse.getFiles(), false);
        fileDownloadTask.execute("", firebaseFile);
    }

    @Override
    public void onEndCall() {
        Log.i("CHAT ROOM","End Call Button Pressed");
        // Asks for confirmation. On OK the call is torn down without removing the task, and the
        // lobby or home opens unless HomeActivity reports the device brand as a smart-glasses
        // brand. Cancel does nothing.
        AlertDialog.Builder alert = new  AlertDialog.Builder(this, R.style.MyTheme);
        alert.setTitle(getString(R.string.end_call_title));
        alert.setMessage(getString(R.string.end_call_body));
        alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                disconnectAll(false);
                if(!HomeActivity.isSmartGlassesBrand(Build.BRAND)){
                    goToLobby();
                }
            }
        });

        alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.show();
    }

    /**
     * Audio-only mode hides the subscriber's video and shows the audio panel, whose level meter is
     * fed by the subscriber's audio level. Taps on the panel open the controls, and the name label
     * fades out. Turning the mode off shows the video and hides the panel.
     */
    public void setAudioOnly(boolean isAudioOnly, SubscriberView subscriberView) {
        this.audioOnly = isAudioOnly;

        if(isAudioOnly) {
            subscriberView.getView().setVisibility(View.GONE);
            audioOnlyView.setVisibility(View.VISIBLE);
            audioOnlyView.setOnClickListener(publisherClickListener);

            TextView textView = (TextView) findViewById(R.id.subscriberName);
            textView.setText(R.string.audioOnly);

            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(500);

            textView.startAnimation(alphaAnimation);

            subscriberView.setAudioLevelListener(new SubscriberKit.AudioLevelListener() {
                @Override
                public void onAudioLevelUpdated(SubscriberKit subscriberKit, float v) {
                    audioMeter.setMeterValue(v);
                }
            });

        } else if(!isAudioOnly) {
            subscriberView.getView().setVisibility(View.VISIBLE);
            audioOnlyView.setVisibility(View.GONE);
        }
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Example: 10 dp at density 2.625 gives 26.25, truncated to 26 px.
        return (int) ((double) dp * displayMetrics.density);
    }

    /**
     * Redraws each marker in arCollaborations. The surface is cleared, each marker is placed at
     * its percentage position and drawn as its shape, and each label is stacked in the lower right
     * corner. Nothing happens while canvasHidden is set or before the paints exist.
     */
    private void drawAnnotations(SurfaceHolder surfaceHolder) {

        imageSurface.setZOrderOnTop(true);
        if (canvasHidden) {
            Log.e("", "Cannot draw onto the canvas as it's not visible");
            return;
        }

        // lockCanvas returns null when the surface cannot be drawn on, for example before it has
        // been created; then nothing is drawn.
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas == null)
            Log.e("", "Cannot draw onto the canvas as it's null");
        else {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // The surface is posted and unlocked in any case, so later draws can lock it again.
            try {
                if (shapePaint == null || textPaint == null) {
                    return;
                }

                // Counts drawn labels, so each next label sits one text height higher.
                int textCounter = 0;

                for (Map.Entry<String, String> entry : arCollaborations.entrySet()) {
                    // object anotation

                    String[] obAnotation = entry.getValue().toString().split("!");
                    // Parts by index: 0 is the color hex without '#', 1 the x percent, 2 the y
                    // percent, 3 the label and 4 the shape.
                    String colorCode = obAnotation[0];
                    int canvasWidth = canvas.getWidth();
                    int canvasHeight = canvas.getHeight();

                    // Example: x 50 and y 25 on a 1000 x 800 canvas give the point (500, 200).
                    float x = (Float.valueOf(obAnotation[1]) * canvasWidth) / 100;
                    float y = (Float.valueOf(obAnotation[2]) * canvasHeight) / 100;

                    // The marker radius is 2.5% of the overlay width, 25 px on a 1000 px wide
                    // surface. Hands and arrows fill a square twice that wide.
                    radius = imageSurface.getWidth() * 0.025f;
                    // The "CC" prefix makes Color.parseColor read "#AARRGGBB" with alpha 0xCC, so
                    // shapes are drawn partly transparent, while labels use the color without it.
                    colorCode = "#CC" + colorCode;

                    int color = Color.parseColor(colorCode);
                    shapePaint.setColor(color);
                    shapePaint.setShadowLayer((float) padding, 0f, 0f, color);

                    // An unknown shape draws nothing, but its label is still drawn below.
                    switch (obAnotation[4]) {
                        case "disc" :
                            canvas.drawCircle(x,y,radius,shapePaint);
                            break;
                        case "hand" :
                            // Six known color codes select a matching hand image; any other code
                            // keeps the image loaded first.
                            Bitmap handImage = BitmapFactory.decodeResource(getResources(), R.drawable.hand_red);
                            String handColorCode = obAnotation[0];
                            if (handColorCode.equals("dc3545")) {
                                handImage = BitmapFactory.decodeResource(getResources(), R.drawable.hand_red);
                            } else if (handColorCode.equals("17a2b8")) {
                                handImage = BitmapFactory.decodeResource(getResources(), R.drawable.hand_blue);
                            } else if (handColorCode.equals("28a745")) {
                                handImage = BitmapFactory.decodeResource(getResources(), R.drawable.hand_green);
                            } else if (handColorCode.equals("ff9800")) {
                                handImage = BitmapFactory.decodeResource(getResources(), R.drawable.hand_orange);
                            } else if (handColorCode.equals("dc35f5")) {
                                handImage = BitmapFactory.decodeResource(getResources(), R.drawable.hand_purple);
                            } else if (handColorCode.equals("ffffff")) {
                                handImage = BitmapFactory.decodeResource(getResources(), R.drawable.hand_white);
                            }
                            canvas.drawBitmap(handImage, null,
                                    new RectF((int) (x - radius), (int) (y - radius), (int) (x + radius), (int) (y + radius)), shapePaint);
                            break;
                        case "arrow" :
                            // Same color lookup as the hand, with arrow images.
                            Bitmap arrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_red);
                            String arrowColorCode = obAnotation[0];
                            if (arrowColorCode.equals("dc3545")) {
                                arrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_red);
                            } else if (arrowColorCode.equals("17a2b8")) {
                                arrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_blue);
                            } else if (arrowColorCode.equals("28a745")) {
                                arrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_green);
                            } else if (arrowColorCode.equals("ff9800")) {
                                arrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_orange);
                            } else if (arrowColorCode.equals("dc35f5")) {
                                arrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_purple);
                            } else if (arrowColorCode.equals("ffffff")) {
                                arrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_white);
                            }
                            canvas.drawBitmap(arrowImage, null,
                                    new RectF((int) (x - radius), (int) (y - radius), (int) (x + radius), (int) (y + radius)), shapePaint);
                            break;
                    }

                    //check if object has text anotation (3)

                    if (obAnotation.length > 3) {
                        int basicColor =  Color.parseColor("#" + obAnotation[0]);
                        textPaint.setColor(basicColor);
                        // Each label is right-aligned with padding from the right edge. Its
                        // baseline starts padding above the bottom and moves up one text size per
                        // label; for example, height 800, text size 24 and padding 12 give
                        // baselines 788, then 764.
                        canvas.drawText(obAnotation[3],
                                canvasWidth - textPaint.measureText(obAnotation[3]) - padding,
                                canvasHeight - textPaint.getTextSize() * textCounter - padding,
                                textPaint);
                        textCounter++;
                    }
                }
            } finally {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Empty: this screen does nothing when the listener reports updated views.
     */
    @Override
    public void onViewsUpdated() {
    }
}
