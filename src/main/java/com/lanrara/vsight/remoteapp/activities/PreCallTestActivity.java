/*
 * Runs a staged check of whether a video call will work: after fetching test credentials at
 * creation it checks camera, microphone and internet permissions, then network availability, then
 * connects an OpenTok session, publishes a camera stream and subscribes to that same stream to
 * measure received bandwidth and packet loss. Each stage is posted one second after the previous
 * one and returns early when testRunning is false, so stopping or ending a run halts the chain.
 * Video stats judged after about 15 seconds either pass the run or switch it to audio-only, and an
 * audio verdict is posted 20 seconds after the subscriber connects. showResult ends a run by
 * disconnecting the session, clearing testRunning and colouring the three rows.
 */
package com.lanrara.vsight.remoteapp.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrara.vsight.VoiceHelpBroadcaster;
import com.lanrara.vsight.capture.CameraCapturer;
import com.lanrara.vsight.capture.SessionAudioDevice;
import com.lanrara.vsight.remoteapp.classes.CloudFunctions.ApiFactory;
import com.lanrara.vsight.remoteapp.classes.SessionInfo;
import com.lanrara.vsight.remoteapp.model.CredentialsResponse;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.vsight.mobildoctor.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PreCallTestActivity extends Activity
        implements Session.SessionListener, PublisherKit.PublisherListener,
        SubscriberKit.SubscriberListener, EasyPermissions.PermissionCallbacks {

    /**
     * Set in onCreate; isNetworkAvailable gets the connectivity service through this context.
     */
    public static Context appContext;
    // Current activity pointer
    public static Activity currentActivity;
    /**
     * Filled by the fetchCredentials response; being static, the values outlive this activity
     * instance, and startTest refuses to run while sessionId is still empty.
     */
    private static String sessionId = "";
    private static String sessionToken = "";
    private static String apiKey = "";
    ProgressBar qualitySpinner;
    ProgressBar connectionSpinner;
    ImageView hardwareOkIcon;
    ImageView connectionOkIcon;
    ImageView qualityOkIcon;
    ImageView hardwareFailIcon;
    ImageView connectionFailIcon;
    ImageView qualityFailIcon;
    Button startButton;
    private Session session;
    private Publisher publisher;
    private Subscriber subscriber;
    TextView hardwareStatusText;
    TextView connectionStatusText;
    TextView qualityStatusText;
    TextView infoText;
    TextView bandwidthText;
    TextView frameInfoText;
    ProgressBar hardwareSpinner;
    /**
     * Loss ratios and bandwidths (bits per second) from the latest stats window of at least 3 s;
     * checkVideoQuality and checkAudioQuality judge these, and startTest zeroes them for each run.
     */
    private double videoLossRatio = 0;
    private long videoBandwidth = 0;
    private double audioLossRatio = 0;
    private long audioBandwidth = 0;
    /**
     * Cumulative packet counters from the end of the previous stats window, used as the baseline
     * for the next window's deltas.
     */
    private long videoPacketsLost = 0;
    private long videoPacketsReceived = 0;
    /**
     * Stats timestamp in seconds at the start of the current window; 0 means no sample has arrived
     * yet.
     */
    private double videoLastTime = 0;
    private long videoLastBytes = 0;
    private long audioPacketsLost = 0;
    private long audioPacketsReceived = 0;
    private double audioLastTime = 0;
    private long audioLastBytes = 0;
    /**
     * Wall-clock seconds of the first video stats callback; 0 means the 15 s video measurement has
     * not begun.
     */
    private long statsStartTime = 0;
    /**
     * Set once video is judged too poor, which stops further video checks and leaves the audio
     * verdict to disconnectRunnable.
     */
    private boolean audioOnlyMode = false;
    /**
     * Carries disconnectRunnable; the stage delays use fresh Handlers instead, so they are stopped
     * only by their testRunning checks.
     */
    private Handler handler = new Handler();
    /**
     * True from a run's start until showResult or onStop; every stage and session callback checks
     * it before touching the UI.
     */
    private boolean testRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pre_call_test);

        // Stored statically so startTest can show its Toast through it.
        currentActivity = this;

        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        appContext = this;

        ActionBar bar = getActionBar();
        bar.setIcon(R.drawable.bar_icon);
        bar.setTitle("");

        hardwareStatusText = (TextView )findViewById(R.id.test_hardware);
        connectionStatusText = (TextView )findViewById(R.id.test_connection);
        qualityStatusText = (TextView )findViewById(R.id.test_quality);
        infoText = (TextView )findViewById(R.id.current_info);

        bandwidthText =(TextView )findViewById(R.id.bandWithInfo);
        frameInfoText = (TextView )findViewById(R.id.receivedFrameInfo);

        hardwareSpinner = (ProgressBar)findViewById(R.id.test_hardware_spinner);
        connectionSpinner = (ProgressBar)findViewById(R.id.test_connection_spinner);
        qualitySpinner = (ProgressBar)findViewById(R.id.test_quality_spinner);

        hardwareOkIcon = (ImageView )findViewById(R.id.test_hardware_ok);
        connectionOkIcon = (ImageView )findViewById(R.id.test_connection_ok);
        qualityOkIcon = (ImageView )findViewById(R.id.test_quality_ok);
        hardwareOkIcon.setColorFilter(getResources().getColor(R.color.green));
        connectionOkIcon.setColorFilter(getResources().getColor(R.color.green));
        qualityOkIcon.setColorFilter(getResources().getColor(R.color.green));

        hardwareFailIcon = (ImageView )findViewById(R.id.test_hardware_fail);
        connectionFailIcon = (ImageView )findViewById(R.id.test_connection_fail);
        qualityFailIcon = (ImageView )findViewById(R.id.test_quality_fail);
        hardwareFailIcon.setColorFilter(getResources().getColor(R.color.red_button));
        connectionFailIcon.setColorFilter(getResources().getColor(R.color.red_button));
        qualityFailIcon.setColorFilter(getResources().getColor(R.color.red_button));

        startButton = (Button) findViewById(R.id.startButton);
        testRunning = false;

        // Credentials are requested on creation so they are ready before Start is tapped; on
        // smart-glasses brands the response starts the run by itself.
        fetchCredentials();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Each resume rebroadcasts the start_test phrase as a voice help command; any
            // exception is printed and ignored so it cannot stop the screen from resuming.
            ArrayList<String> ttsCommands = new ArrayList<>();
            ttsCommands.add(getResources().getString(R.string.start_test));
            VoiceHelpBroadcaster.broadcastHelpCommands(ttsCommands, this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First stage: shows the hardware spinner and after one second asks for permissions, which
     * lead on to startNetworkCheck.
     */
    public void startHardwareCheck() {
        if (!testRunning) {
            return;
        }
        hardwareSpinner.setVisibility(View.VISIBLE);
        showInfo(R.string.hardware_log);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestPermissions();
            }
        },1000);
    }

    /**
     * Called from onConnected, so reaching it means the session connected; the connection row
     * turns green and the quality row starts.
     */
    public void showQualityStarted() {
        if (!testRunning) {
            return;
        }
        showInfo(R.string.quality_start_log);
        // This hides the connection spinner and starts the quality one.
        connectionSpinner.setVisibility(View.GONE);
        connectionOkIcon.setVisibility(View.VISIBLE);
        connectionStatusText.setTextColor(getResources().getColor(R.color.green));
        qualitySpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Reached only from requestPermissions once all permissions are held.
     */
    public void startNetworkCheck() {
        if (!testRunning) {
            return;
        }
        // Hardware row done. The connection row spinner starts.
        hardwareSpinner.setVisibility(View.GONE);
        hardwareOkIcon.setVisibility(View.VISIBLE);
        hardwareStatusText.setTextColor(getResources().getColor(R.color.green));
        connectionSpinner.setVisibility(View.VISIBLE);
        showInfo(R.string.network_log);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without a network the run ends as a "session" failure, which marks both the
                // connection and quality rows failed.
                if (isNetworkAvailable()) {
                    scheduleConnect();
                } else {
                    showInfo(R.string.internet_warning);
                    showResult("session", getResources().getString(R.string.internet_warning));
                }
            }
        },1000);
    }

    /**
     * Waits one second more, then connectSession builds and connects the session.
     */
    public void scheduleConnect() {
        if (!testRunning) {
            return;
        }
        showInfo(R.string.connecting_session);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connectSession();
            }
        },1000);
    }

    /**
     * EasyPermissions calls this method again when request code 124 ends with every permission
     * granted, so the granted branch continues the chain after the dialog.
     */
    @AfterPermissionGranted(124)
    private void requestPermissions() {

        String[] perms = { Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

        // INTERNET is an install-time permission on Android, so in practice this turns on camera
        // and microphone.
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Have permissions, do the thing!
            showInfo(R.string.permission_log);
            startNetworkCheck();
        } else {
            // Ask for the missing permissions
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_video_app),
                    124, perms);
        }
    }

    /*
      Activity lifecycle methods
     */

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and reruns the annotated method on full grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only logs; the run continues through the annotated requestPermissions, not here.
        Log.d("PreCall Test", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("PreCall Test", "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // A denial ends the run as a hardware failure; a permanent one also offers the settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setRationale(getString(R.string.rationale_ask_again))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel))
                    .setRequestCode(123)
                    .build()
                    .show();
        }
        // A "hardware" result marks all three rows failed, since nothing after this stage can run.
        showResult("hardware" ,getString(R.string.rationale_ask_again));
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a run is in progress; otherwise the screen is left for the lobby,
        // with CLEAR_TOP reusing an existing lobby instance in the task.
        if (!testRunning) {

            super.onBackPressed();
            if (this.session != null) {
                this.session.disconnect();
            }

            // Return to the lobby
            Intent intent = new Intent(this, LobbyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Leaving the screen aborts any run: clearing testRunning makes pending delayed stages return
     * early, and INVISIBLE hides spinners while keeping their layout space.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Disconnect the session
        if (session != null) {
            session.disconnect();
        }
        if (hardwareSpinner.getVisibility() == View.VISIBLE) {
            hardwareSpinner.setVisibility(View.INVISIBLE);
        }
        if (connectionSpinner.getVisibility() == View.VISIBLE) {
            connectionSpinner.setVisibility(View.INVISIBLE);
        }
        if (qualitySpinner.getVisibility() == View.VISIBLE) {
            qualitySpinner.setVisibility(View.INVISIBLE);
        }
        testRunning = false;
        startButton.setText(R.string.restart_test);
        infoText.setText(R.string.user_stopped);
    }

    /*
    Button click event
     */
    public void startTest(View view) {

        // A second tap during a run is ignored.
        if (testRunning) {
            return;
        }
        // Check credentials
        if (sessionId == null || sessionId.equals("")) {
            Toast.makeText(currentActivity, getResources().getString(R.string.credentials_error), Toast.LENGTH_SHORT).show();
            return;
        }
        testRunning = true;
        startButton.setText(R.string.in_progress);
        hardwareStatusText.setTextColor(getResources().getColor(R.color.white));
        connectionStatusText.setTextColor(getResources().getColor(R.color.white));
        qualityStatusText.setTextColor(getResources().getColor(R.color.white));
        hardwareSpinner.setVisibility(View.INVISIBLE);
        connectionSpinner.setVisibility(View.INVISIBLE);
        qualitySpinner.setVisibility(View.INVISIBLE);
        hardwareOkIcon.setVisibility(View.GONE);
        hardwareFailIcon.setVisibility(View.GONE);
        connectionOkIcon.setVisibility(View.GONE);
        connectionFailIcon.setVisibility(View.GONE);
        qualityFailIcon.setVisibility(View.GONE);
        qualityOkIcon.setVisibility(View.GONE);

        // Dropping the old references lets connectSession build a fresh session, since it only
        // builds one when session is null.
        session = null;
        publisher = null;
        subscriber = null;
    
        videoLossRatio = 0;
        videoBandwidth = 0;
        audioLossRatio = 0;
        audioBandwidth = 0;
        // Shows 0 kbps for both readouts until the first 3 s stats window completes.
        bandwidthText.setText((int)(videoBandwidth / 1024) + " kbps");
        frameInfoText.setText((int)(audioBandwidth / 1024) + " kbps");
        videoPacketsLost = 0;
        videoPacketsReceived = 0;
        videoLastTime = 0;
        videoLastBytes = 0;
        audioPacketsLost = 0;
        audioPacketsReceived = 0;
        audioLastTime = 0;
        audioLastBytes = 0;
        statsStartTime = 0;
        audioOnlyMode = false;

        // Removes a disconnectRunnable still pending from a previous run so it cannot post an
        // audio verdict into this one.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();

        startHardwareCheck();
    }

    /*
         Fetch OpenTok credentials from the server
    */
    public void fetchCredentials() {

        CredentialsResponse request = new CredentialsResponse();
        // The user's token from SessionInfo goes in the request body so the server can issue test
        // credentials.
        String token = SessionInfo.getInstance().getToken();
        request.setToken(token);

        Call<CredentialsResponse> call = ApiFactory.createService("CloudFunction").getTestCredentials(request);
        // When no call is created nothing is sent and sessionId stays empty, so startTest will
        // show the credentials error.
        if(null!= call)
        {
            call.enqueue(new Callback<CredentialsResponse>() {
                @Override
                public void onResponse(Call<CredentialsResponse> call, Response<CredentialsResponse> response) {

                    // A body means success; the three values are stored for connectSession.
                    if(null!=response.body())
                    {
                        CredentialsResponse credentials = response.body();
                        sessionId = credentials.ot_session;
                        apiKey = credentials.ot_api_key;
                        sessionToken = credentials.ot_token;

                        Log.i("SUCCESS",""+sessionId);
                        // A response without a session id is reported as an "error" result, which
                        // changes only the info text if a run is active.
                        if (sessionId == null) {
                            showResult("error", "Credentials Error.");
                            return;
                        }

                        // Smart-glasses brands skip the Start button: the run begins as soon as
                        // credentials arrive.
                        if ( HomeActivity.isSmartGlassesBrand( Build.BRAND ) ) {
                            testRunning = true;
                            startHardwareCheck();

                            startButton.setText(R.string.in_progress);
                        }
                    }
                    else if(null != response.errorBody())
                    {
                        showResult("error", "Credentials Error.");
                    }
                }

                @Override
                public void onFailure(Call<CredentialsResponse> call, Throwable t) {
                    // Network or parsing failures are reported through showResult with the
                    // throwable's message.
                    showResult("error", "Failure: " + t.getMessage());
                }
            });
        }

    }


    /*
     Initialize a OpenTok Session object
     */
    public void connectSession() {
        Log.i("PreCall Test", "Connecting session");
        // A stop during the 1 s delay before this stage ends the run before any session is made.
        if (!testRunning) {
            return;
        }
        // Only one session is built per run; a repeated call while one exists does nothing.
        if (session == null) {
            // The custom audio device is enabled and installed before the session is built, so the
            // session uses it for capture and playback.
            SessionAudioDevice audioDevice = new SessionAudioDevice(this);
            audioDevice.setEnabled(true);
            AudioDeviceManager.setAudioDevice(audioDevice);
            session = new Session.Builder(this, apiKey, sessionId).build();
            session.setSessionListener(this);
            // Connecting with the token leads to onConnected on success or onError on failure.
            session.connect(sessionToken);
        }
    }

    /**
     * Session Listener methods
     */
    @Override
    public void onConnected(Session session) {

        Log.i("PreCall Test", "Session is connected");
        if (!testRunning) {
            return;
        }
        // Marks the connection row passed before publishing starts the quality stage.
        showQualityStarted();
        // Initialize a publisher
         publisher = new Publisher.Builder(getApplicationContext())
                 .name("publisher")
                 .capturer(new CameraCapturer(getApplicationContext(), Publisher.CameraCaptureResolution.HIGH, Publisher.CameraCaptureFrameRate.FPS_1))
                 .build();
         publisher.setPublisherListener(this);

        publisher.setPublisherListener(this);
        // With audio fallback off, the switch to audio-only is made by checkVideoQuality alone,
        // not by the SDK.
        publisher.setAudioFallbackEnabled(false);

                 // Connect the publisher to the session
         this.session.publish(publisher);
    }

    @Override
    public void onDisconnected(Session session) {
        Log.i("PreCall Test", "Session is disconnected");

        // Clearing the references makes showResult, the quality checks and disconnectRunnable
        // treat the session as gone.
        publisher = null;
        subscriber = null;
        this.session = null;
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
         showInfo(R.string.stream_received_log);
        Log.i("PreCall Test", "Session onStreamReceived");
     }

    /**
     * Posted 20 s after the subscriber connects; if the session still exists it gives the audio
     * verdict and disconnects. Once a video result has disconnected the session and onDisconnected
     * has cleared it, this does nothing.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (session != null) {
                checkAudioQuality();
                session.disconnect();
            }
        }
    };

    @Override
    public void onStreamDropped(Session session, Stream stream) {
         Log.i("PreCall Test", "Session onStreamDropped");
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.i("PreCall Test", "Session error: " + opentokError.getMessage());

        // Without a network the error is reported as lost internet instead of the SDK message;
        // both end the run as a "session" failure.
        if (!isNetworkAvailable()) {
            showInfo(R.string.internet_warning);
            showResult("session", getResources().getString(R.string.internet_warning));
         } else {
            showResult("session", opentokError.getMessage());
        }
    }

    // The media stream from the given publisher surface is started
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
         Log.i("PreCall Test", "Publisher onStreamCreated");
        if (subscriber == null) {
            subscribeToStream(stream);
        }
      }


    // The media stream from the given publisher surface is stopped
    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
         Log.i("PreCall Test", "Publisher onStreamDestroyed");
        // Drops the subscriber only when it belongs to the stream that ended.
        if (subscriber != null) {
            clearSubscriber(stream);
        }
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        if (!isNetworkAvailable()) {
            showInfo(R.string.internet_warning);
            showResult("session", getResources().getString(R.string.internet_warning));
         } else {
            Log.i("PreCall Test", "Publisher error: " + opentokError.getMessage());
            showResult("session", "Publisher error: " + opentokError.getMessage());
        }
    }

    // Drop the subscriber if it belongs to the given stream
    private void clearSubscriber(Stream stream) {
        // Compares the subscriber's stream with the ended one by equals.
        if (subscriber.getStream().equals(stream)) {
             subscriber = null;
         }
    }

    /**
     * True when the active network is connected or still connecting; false when there is no active
     * network at all.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.appContext.getSystemService(this.appContext.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        Log.i("PreCall Test", "Subscriber onDisconnected");
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        Log.i("PreCall Test", "Subscriber error: " + opentokError.getMessage());

        if (!isNetworkAvailable()) {
            showInfo(R.string.internet_warning);
            showResult("session", getResources().getString(R.string.internet_warning));
        } else {
            showResult("session", "Subscriber error: " + opentokError.getMessage());
        }
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        if (!testRunning) {
            return;
        }
        Log.i("PreCall Test", "Subscriber onConnected");
        // Gives the stats 20 seconds before disconnectRunnable posts the audio verdict; the video
        // check can end the run earlier, at about 16 seconds.
        handler.postDelayed(disconnectRunnable, 20000);
    }

    /* Support methods */
    // Start subscribing to a stream
    private void subscribeToStream(Stream stream) {
        subscriber = new Subscriber.Builder(this, stream).build();
        subscriber.setSubscriberListener(this);
        // Subscribing starts the stats callbacks below, which arrive repeatedly while the
        // subscriber receives media.
        session.subscribe(subscriber);

        subscriber.setVideoStatsListener(new SubscriberKit.VideoStatsListener() {
            @Override
            public void onVideoStats(SubscriberKit subscriber, SubscriberKit.SubscriberVideoStats subscriberVideoStats) {
                // The first video stats callback starts the measurement clock, in whole wall-clock
                // seconds.
                if (statsStartTime == 0) {
                    statsStartTime = System.currentTimeMillis() / 1000;
                }
                updateVideoStats(subscriberVideoStats);

                // Verify video quality
                long statsEndTime = System.currentTimeMillis() / 1000;
                long duration = statsEndTime - statsStartTime;

                // More than 15 whole seconds are needed: a start at 100 and a callback at 116
                // gives 16, so the check runs. It runs again on each later callback until the
                // video listener is removed or the session reference is cleared.
                if (duration > 15 && !audioOnlyMode) {
                    checkVideoQuality();
                }
            }
        });

        subscriber.setAudioStatsListener(new SubscriberKit.AudioStatsListener() {
            @Override
            public void onAudioStats(SubscriberKit subscriber, SubscriberKit.SubscriberAudioStats subscriberAudioStats) {
                updateAudioStats(subscriberAudioStats);
            }
        });
    }

    private void checkVideoQuality() {
        if (session != null) {
            Log.i("PreCall Test", "Check video quality stats data");
            // 307200 * 7 / 6 is 358400 bps, about 350 kbps; less bandwidth than that or more than
            // 3% loss fails the video check.
            if (videoBandwidth < 307200 * 7 / 6 || videoLossRatio > 0.03) {
                Log.i("PreCall Test", "go to audio call to check the quality with video disabled: " + " " + videoBandwidth + ", " + videoLossRatio);
                infoText.setText(getResources().getString(R.string.bandwith_voice));
                // Video is turned off on both sides and the video stats listener removed, so only
                // audio stats keep updating for the audio verdict posted from onConnected.
                publisher.setPublishVideo(false);
                subscriber.setSubscribeToVideo(false);
                subscriber.setVideoStatsListener(null);
                audioOnlyMode=true;

            } else {
                Log.i("PreCall Test", "all good: " + videoBandwidth);
                // Above 1000 * 1024 = 1,024,000 bps the run is rated excellent; between 358400 and
                // that it is acceptable; both mark the quality row passed.
                if (videoBandwidth > 1000 * 1024) {
                    showResult("excellent", getResources().getString(R.string.excellent_title) + ": " + getResources().getString(R.string.excellent_body));
                } else {
                   showResult("acceptable", getResources().getString(R.string.acceptable_title) + ": " + getResources().getString(R.string.acceptable_body));
                }
            }
        }
    }

    private void checkAudioQuality() {
        if (session != null) {
            Log.i("PreCall Test", "Check audio quality stats data");
            // 25 * 1024 is 25600 bps; less audio bandwidth or more than 5% loss selects the
            // not_good body, otherwise the voice_only body. Both report a "quality" failure, since
            // audio is only judged after the video check has failed.
            if (audioBandwidth < (25 * 1024) || audioLossRatio > 0.05) {
                showResult("quality",getResources().getString(R.string.not_good_title) + ": " + getResources().getString(R.string.not_good_body));

            } else {
                showResult("quality", getResources().getString(R.string.not_good_title) + ": " + getResources().getString(R.string.voice_only_body) );
            }
        }
    }

    private void updateVideoStats(SubscriberKit.SubscriberVideoStats stats) {
        // The stats timestamp in milliseconds becomes fractional seconds for the bandwidth
        // division.
        double currentTime = stats.timeStamp / 1000.0; // Convert ms to seconds

        // The first sample only sets the baseline; its time delta is 0, so nothing else is
        // computed.
        if (videoLastTime == 0) {
            videoLastTime = currentTime;
            videoLastBytes = stats.videoBytesReceived;
        }

        double timeDelta = currentTime - videoLastTime;

        // Stats are folded into windows of at least 3 s to smooth out the frequent callbacks.
        if (timeDelta >= 3) {
            // The packet baseline is still zero in the first window, so loss is computed from the
            // second window onward.
            if (videoPacketsReceived != 0) {
                long packetLossDelta = stats.videoPacketsLost - videoPacketsLost;
                // Lost plus received gives the packets sent in the window: lost going 10 to 16 and
                // received going 990 to 1184 gives 6 / (194 + 6) = 0.03.
                long totalPacketsDelta = (stats.videoPacketsReceived - videoPacketsReceived) + packetLossDelta;

                // With no packets in the window the previous ratio is kept, avoiding division by
                // zero.
                if (totalPacketsDelta > 0) {
                    videoLossRatio = (double) packetLossDelta / totalPacketsDelta;
                }
            }

            videoPacketsLost = stats.videoPacketsLost;
            videoPacketsReceived = stats.videoPacketsReceived;

            long bytesDelta = stats.videoBytesReceived - videoLastBytes;
            // Bytes times 8 over seconds gives bits per second: 150000 bytes over 3.0 s is 400000
            // bps, shown as 390 kbps after integer division by 1024.
            videoBandwidth = (long)((bytesDelta * 8) / timeDelta);

            videoLastTime = currentTime;
            videoLastBytes = stats.videoBytesReceived;

            infoText.setText("Video packet lost: " + stats.videoPacketsLost + " Video packet loss ratio: " + videoLossRatio);
            bandwidthText.setText((int)(videoBandwidth / 1024) + " kbps");

            Log.i("PreCall Test", "Video bandwidth (bps): " + videoBandwidth + " Video Bytes received: " + stats.videoBytesReceived + " Video packet lost: " + stats.videoPacketsLost + " Video packet loss ratio: " + videoLossRatio);
        }
    }

    private void updateAudioStats(SubscriberKit.SubscriberAudioStats stats) {
        // Same window and delta method as updateVideoStats, applied to the audio counters.
        double currentTime = stats.timeStamp / 1000.0; // Convert ms to seconds

        if (audioLastTime == 0) {
            audioLastTime = currentTime;
            audioLastBytes = stats.audioBytesReceived;
        }

        double timeDelta = currentTime - audioLastTime;

        if (timeDelta >= 3) {
            // Loss is computed from the second window, once a packet baseline exists.
            if (audioPacketsReceived != 0) {
                long packetLossDelta = stats.audioPacketsLost - audioPacketsLost;
                long totalPacketsDelta = (stats.audioPacketsReceived - audioPacketsReceived) + packetLossDelta;

                if (totalPacketsDelta > 0) {
                    audioLossRatio = (double) packetLossDelta / totalPacketsDelta;
                }
            }

            audioPacketsLost = stats.audioPacketsLost;
            audioPacketsReceived = stats.audioPacketsReceived;

            long bytesDelta = stats.audioBytesReceived - audioLastBytes;
            // For example 12000 bytes over 3.0 s gives 32000 bps, shown as 31 kbps.
            audioBandwidth = (long)((bytesDelta * 8) / timeDelta);

            audioLastTime = currentTime;
            audioLastBytes = stats.audioBytesReceived;
            frameInfoText.setText((int)(audioBandwidth / 1024) + " kbps");

            infoText.setText("Audio packet lost: " + stats.audioPacketsLost + " Audio packet loss ratio: " + audioLossRatio);

            Log.i("PreCall Test", "Audio bandwidth (bps): " + audioBandwidth + " Audio Bytes received: " + stats.audioBytesReceived + " Audio packet lost: " + stats.audioPacketsLost + " Audio packet loss ratio: " + audioLossRatio);
        }
    }

    private void showInfo(int msgId) {
        // Prefixes the stage message with the current-info title.
        infoText.setText(getResources().getString(R.string.current_info_title) + ": " + getResources().getString(msgId));
    }

    private void showResult(String status, String msg) {

        Log.i("PreCall Test", "Show result called: " + status);
        // The session is disconnected on every call, even when no run is active; calls made
        // outside a run stop here and change no views.
        if (session != null) {
            session.disconnect();
        }

        if (!testRunning) {
            return;
        }
        // Clearing this first means later results from stats callbacks or disconnectRunnable
        // return at the check above, so only the first result of a run is shown.
        testRunning = false;

        Log.i("PreCall Test", "Show result message: " + msg);

         // This is a separate if from the chain below, so "hardware" marks all rows and then
         // matches none of the other statuses.
         if (status.equals("hardware")) {
            hardwareSpinner.setVisibility(View.GONE);
            hardwareFailIcon.setVisibility(View.VISIBLE);
            hardwareOkIcon.setVisibility(View.GONE);
            hardwareStatusText.setTextColor(getResources().getColor(R.color.red_button));
            connectionSpinner.setVisibility(View.GONE);
            connectionFailIcon.setVisibility(View.VISIBLE);
            connectionOkIcon.setVisibility(View.GONE);
            connectionStatusText.setTextColor(getResources().getColor(R.color.red_button));
            qualitySpinner.setVisibility(View.GONE);
            qualityFailIcon.setVisibility(View.VISIBLE);
            qualityStatusText.setTextColor(getResources().getColor(R.color.red_button));
         }
         // "session" keeps the hardware row as it was and marks connection and quality failed.
         if (status.equals("session")) {
            connectionSpinner.setVisibility(View.GONE);
            connectionFailIcon.setVisibility(View.VISIBLE);
            connectionOkIcon.setVisibility(View.GONE);
            connectionStatusText.setTextColor(getResources().getColor(R.color.red_button));
            qualitySpinner.setVisibility(View.GONE);
            qualityFailIcon.setVisibility(View.VISIBLE);
            qualityOkIcon.setVisibility(View.GONE);
            qualityStatusText.setTextColor(getResources().getColor(R.color.red_button));
         } else if (status.equals("quality")) {
            qualitySpinner.setVisibility(View.GONE);
            qualityFailIcon.setVisibility(View.VISIBLE);
            qualityOkIcon.setVisibility(View.GONE);
            qualityStatusText.setTextColor(getResources().getColor(R.color.red_button));
        } else if (status.equals("excellent") || status.equals("acceptable")) {
            qualitySpinner.setVisibility(View.GONE);
             qualityOkIcon.setVisibility(View.VISIBLE);
             qualityFailIcon.setVisibility(View.GONE);
            qualityStatusText.setTextColor(getResources().getColor(R.color.green));
        } else if (status.equals("stop")) {
            if (hardwareSpinner.getVisibility() == View.VISIBLE) {
                hardwareSpinner.setVisibility(View.INVISIBLE);
            }
            if (connectionSpinner.getVisibility() == View.VISIBLE) {
                connectionSpinner.setVisibility(View.INVISIBLE);
            }
            if (qualitySpinner.getVisibility() == View.VISIBLE) {
                qualitySpinner.setVisibility(View.INVISIBLE);
        }
    }
        // The message replaces the info text, and the button offers a restart.
        infoText.setText(msg);
        startButton.setText(R.string.restart_test);


    }
}
