/*
 * Shows one image in a live collaboration and keeps its zoom, scroll, annotations and pointers in
 * step with a realtime database read as server-sent event streams. onCreate reads the session
 * extras, starts the image load and opens the controls stream; a successful load reports status,
 * opens the annotation, annotation-order and pointer streams and applies the controls gathered so
 * far. Zoom and scroll buttons only edit and write the shared controls object, and the controls
 * stream applies the change when it comes back. Shapes are painted onto a bitmap sized by
 * computeLayout; icons are ImageViews laid out again after each scroll. Static fields expose the
 * latest instance.
 */
package com.lanrara.vsight.fileviewerapp.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanrara.vsight.VoiceHelpBroadcaster;
import com.lanrara.vsight.fileviewerapp.Models.CloseCollaboration;
import com.lanrara.vsight.fileviewerapp.Models.CollaborationControls;
import com.lanrara.vsight.fileviewerapp.Models.CollaborationStatus;
import com.lanrara.vsight.fileviewerapp.Models.DrawObject;
import com.lanrara.vsight.fileviewerapp.Models.DrawObjectData;
import com.lanrara.vsight.fileviewerapp.Models.PointerAnnotation;
import com.lanrara.vsight.fileviewerapp.api.CollaborationService;
import com.lanrara.vsight.fileviewerapp.api.CollaborationService.DatabaseService;
import com.lanrara.vsight.fileviewerapp.firebase.FirebaseStreamRequest;
import com.lanrara.vsight.fileviewerapp.common.PageRenderListener;
import com.lanrara.vsight.remoteapp.activities.ChatActivity;
import com.lanrara.vsight.remoteapp.activities.ChatRoomActivity;
import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;
import com.vsight.mobildoctor.R;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views, bitmaps, canvases and sizes are static, so each onCreate rebinds them and static helpers
 * such as computeLayout and showChatMessage act on whichever instance was created last. Instance
 * fields hold the per-session state: the shared controls, the annotation lists, the timers and the
 * pointer throttle.
 */
public class ImageActivity extends Activity {
    /**
     * Three stacked PhotoViews: annotationView shows annotationBitmap over the image,
     * pointerFrameView shows other users' pointers, and pointerSelfView shows and captures this
     * user's pointer. onCreate binds them, and both bitmap initializers need them bound.
     */
    private static PhotoView annotationView;
    private static PhotoView pointerFrameView;
    private static PhotoView pointerSelfView;
    static Bitmap annotationBitmap;
    static Bitmap pointerBitmap;
    static Bitmap pointerSelfBitmap;
    /**
     * imageWidth and imageHeight are the image size fitted into the frame by computeLayout. The
     * annotation bitmap has exactly this size, and stroke widths and text sizes are fractions of
     * it.
     */
    static int imageWidth;
    static int imageHeight;
    /**
     * scaledWidth and scaledHeight are the fitted size times the current zoom, used to place icons
     * and to bound the scroll buttons; baseWidth and baseHeight keep the zoom-1 size they are
     * recomputed from.
     */
    static int scaledWidth;
    static int scaledHeight;
    static int baseWidth;
    static int baseHeight;
    /**
     * annotationCanvas paints into annotationBitmap; pointerCanvas and pointerSelfCanvas paint
     * into the two frame-sized pointer bitmaps.
     */
    static Canvas annotationCanvas;
    static Canvas pointerCanvas;
    static Canvas pointerSelfCanvas;
    static Paint annotationPaint;
    static Paint pointerPaint;
    static Paint pointerSelfPaint;

    /**
     * Session values copied from the intent extras in onCreate; firebasePath is the root that
     * every stream and every write is built on.
     */
    public static String firebasePath;
    public static String token;
    public static String userId;
    public static String roomId;
    public static String userName;
    public static String sessionId;
    /**
     * Set in onCreate so static methods such as finishActivity can reach the live instance;
     * appContext serves the same purpose for showChatMessage and the voice help broadcast.
     */
    public static Activity currentActivity;
    /**
     * Hex colour without the leading '#'. Every use prefixes it with "#CC", which gives an ARGB
     * colour with alpha 0xCC. sendPointer puts it first in the pointer string, so other clients
     * draw this user's pointer in it.
     */
    public static String defaultColor = "dc3545";
    /**
     * Public flag read outside this class: it is set whenever this screen is left on purpose
     * (exit, back, chat) and cleared again in onResume.
     */
    public static boolean exitRequested;
    /**
     * One handle per open stream so closeSseConnections can close them. Each stays null until its
     * connect method runs, and three of them are opened only after the image has loaded.
     */
    ServerSentEvent controlsSse;
    ServerSentEvent drawObjectsSse;
    ServerSentEvent drawDataSse;
    ServerSentEvent pointersSse;

    /**
     * Colour string of the last setStrokeColor call; the draw methods compare a shape's colour
     * with it and skip resetting the paint when they match. It starts as yellowColor, which
     * matches the yellow that initAnnotationBitmap leaves on the paint.
     */
    String currentColor;
    /**
     * Stroke width as a fraction of imageWidth, e.g. 0.005 × 960 px = 4.8 px. Each setStrokeColor
     * call overwrites it with the shape's weight.
     */
    public float strokeRatio;

    /**
     * drawObjectData lists which annotations exist and in what order, and drawObjects holds their
     * geometry. redrawAll pairs the two by id, so an object whose id is missing from
     * drawObjectData is wiped at the next full redraw.
     */
    ArrayList<DrawObjectData> drawObjectData;
    ArrayList<DrawObject> drawObjects;
    /**
     * screenHeight is read from the display in onCreate and becomes the frame height; frameWidth
     * is 4/3 of it.
     */
    static int screenHeight;
    static int frameWidth;
    static int frameHeight;
    /**
     * Set by either bitmap initializer. Until then, stream events only update in-memory state and
     * nothing is drawn or applied.
     */
    static boolean canvasReady;

    /**
     * The zoom currently applied to the views. It can lag behind controls.zoom_ratio until the
     * controls stream delivers the change.
     */
    private float zoomRatio;
    private float maxZoom;
    private DatabaseService database;
    static FrameLayout imageFrame;
    static FrameLayout widgetFrame;
    PhotoView imageView;
    ImageButton downButton;
    ImageButton upButton;
    ImageButton leftButton;
    ImageButton rightButton;
    ImageButton zoomInButton;
    ImageButton zoomOutButton;
    ImageButton pointerButton;
    ImageButton chatButton;
    public ImageButton muteButton;

    int labelPadding;
    static Paint textPaint;
    int labelTextSize;
    int hideDelay;
    Handler handler;

    float scrollX;
    float scrollY;
    /**
     * lastRefresh and lastRevert hold the last refresh and revert tokens seen on the controls
     * stream; any change of token, not a particular value, triggers a reset. initialSync makes the
     * first event after applyControls only record the tokens.
     */
    String lastRefresh;
    String lastRevert;
    boolean initialSync;
    ImageLoadTask imageLoadTask;
    /**
     * One object shared by the buttons, the Gson instance creator and the stream listener. The
     * buttons edit and write it, the stream parses updates into it, and the UI thread applies it.
     */
    private CollaborationControls controls;
    /**
     * userLeftApp records that the user left the app other than by opening the chat, and
     * inChatActivity marks that the chat was opened on purpose. activityAlive is true from onStart
     * or onResume until onDestroy.
     */
    public static boolean userLeftApp;
    public static boolean inChatActivity;
    public static boolean activityAlive;
    static Context appContext;

    /**
     * When true, the pointerSelfView touch listener draws and sends this user's pointer;
     * togglePointerAnnotation flips it.
     */
    boolean pointerMode;

    int pointerMoveCount;

    String redColor;
    String greenColor;
    String whiteColor;
    String yellowColor;
    /**
     * Rectangle outline set as the background of pointerSelfView. It is drawn in this user's
     * colour while pointer mode is on and is transparent otherwise.
     */
    ShapeDrawable pointerBorder;

    Uri imageUri;
    /**
     * Each icon annotation's ImageView with its rotation animation, which is null when it has
     * none. The map is kept across clearWidgets so reattachWidgets can put the same views back at
     * new positions, and only redrawAll empties it.
     */
    Map<DrawObject, Pair> drawObjectViews;
    /**
     * Time of the last pointer sent; sends are throttled to at most one per 50 ms.
     */
    Long lastPointerTime;
    private boolean backPressed;

    /**
     * Other users' pointer strings keyed by user id. Every pointer stream event replaces the whole
     * map, and redrawPointers reads it.
     */
    Map<String, String> pointerColors;
    Call<PointerAnnotation> pointerCall;

    static TextView chatMessageView;
    static LinearLayout chatBoxLayout;

    /**
     * Defaults match a fresh, unshared view: zoom 1, scroll at the centre (0.5 on both axes), and
     * refresh and revert tokens equal to the "no" that connectControls seeds into controls, so the
     * seeded state never looks like a change.
     */
    public ImageActivity() {
        this.zoomRatio = 1.0f;
        this.hideDelay = 3000;
        this.scrollX = 0.5f;
        this.scrollY = 0.5f;
        this.lastRefresh = "no";
        this.lastRevert = "no";
        this.initialSync = true;
        this.controls = new CollaborationControls();
        this.pointerMode = false;
        this.strokeRatio = 0.005f;
        // These four strings must equal the server's colour strings character for character,
        // spaces included, because setStrokeColor matches them with equals.
        this.redColor = "rgb(255, 0, 10)";
        this.greenColor = "rgb(0, 206, 136)";
        this.whiteColor = "rgb(255, 255, 255)";
        this.yellowColor = "rgb(255, 195, 0)";
        this.pointerMoveCount = 0;
        this.drawObjectViews = new HashMap<>();
        this.pointerColors = new HashMap<>();
    }

    /**
     * Static so the static showReaction can drive them; initReactionViews must run before the
     * first showReaction.
     */
    static ImageView reactionImage;
    static TextView reactionText;
    static Animation reactionEnlargeAnim;
    static Animation reactionShrinkAnim;
    static Animation.AnimationListener enlargeListener;
    static Animation.AnimationListener shrinkListener;
    static ValueAnimator textGrowAnimator;
    static ValueAnimator textShrinkAnimator;
    /**
     * Builds an endless pulse. When the enlarge animation ends, its listener starts the shrink
     * animation, and the shrink listener starts the enlarge one again, so the pair keeps
     * alternating until showReaction's delayed runnable detaches both listeners. The text
     * animators follow the same rhythm.
     */
    private void initReactionViews() {
        reactionText = findViewById(R.id.reaction_id);
        reactionImage = findViewById(R.id.reaction_image);
        reactionEnlargeAnim = AnimationUtils.loadAnimation(this, R.anim.reaction_scale_enlarge);
        reactionShrinkAnim = AnimationUtils.loadAnimation(this, R.anim.reaction_scale_shrink);
        enlargeListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                reactionImage.startAnimation(reactionShrinkAnim);
                // end() jumps the grow animator to its final 24, so the shrink animator starts
                // from the same size without a jump.
                textGrowAnimator.end();
                textShrinkAnimator.start();
            }
        };
        shrinkListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                reactionImage.startAnimation(reactionEnlargeAnim);
                textShrinkAnimator.end();
                textGrowAnimator.start();
            }
        };
        reactionEnlargeAnim.setAnimationListener(enlargeListener);
        reactionShrinkAnim.setAnimationListener(shrinkListener);
        // setTextSize with a float uses scaled pixels, so the label pulses between 20 and 24 sp,
        // taking 350 ms each way.
        textGrowAnimator = ValueAnimator.ofFloat(20f, 24f);
        textShrinkAnimator = ValueAnimator.ofFloat(24f, 20f);
        textGrowAnimator.setDuration(350);
        textShrinkAnimator.setDuration(350);
        textGrowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float)animation.getAnimatedValue();
                reactionText.setTextSize(animatedValue);
            }
        });
        textShrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float)animation.getAnimatedValue();
                reactionText.setTextSize(animatedValue);
            }
        });
    }

    /**
     * Any name other than "thumb-down" shows the thumb-up image, and a null name throws a
     * NullPointerException. This method creates a Handler and touches views, so it must run on a
     * thread with a Looper, normally the UI thread.
     */
    public static void showReaction(String emojiName, String ownerName){
        // Set image resource
        if(emojiName.equals("thumb-down")) {
            reactionImage.setImageResource(R.drawable.baseline_thumb_down_white_48dp);
        } else {
            reactionImage.setImageResource(R.drawable.baseline_thumb_up_white_48dp);
        }
        // Set text
        reactionText.setText(ownerName);
        reactionText.setVisibility(View.VISIBLE);
        // Set visibility and start animation
        reactionImage.setVisibility(View.VISIBLE);

        // The listeners are set again because the previous call's hide runnable cleared them;
        // without this, the pulse would stop after one enlarge.
        reactionEnlargeAnim.setAnimationListener(enlargeListener);
        reactionShrinkAnim.setAnimationListener(shrinkListener);

        reactionImage.startAnimation(reactionEnlargeAnim);
        textGrowAnimator.start();
        new Handler().postDelayed(new Runnable() { // stop the animation and hide the reaction after it has played
            public void run() {
                // removeAllListeners drops only Animator listeners. The update listeners that set
                // the text size stay attached, so the next call still animates the label. A second
                // call within 2.1 s is hidden when the first call's runnable fires.
                textGrowAnimator.cancel();
                textShrinkAnimator.cancel();
                textGrowAnimator.removeAllListeners();
                textShrinkAnimator.removeAllListeners();
                reactionEnlargeAnim.setAnimationListener(null);
                reactionShrinkAnim.setAnimationListener(null);

                reactionImage.setVisibility(View.INVISIBLE);
                reactionText.setVisibility(View.INVISIBLE);
            }
        }, 2100);
    }

    /**
     * Static so it can be called without the instance; an empty message is ignored and a null one
     * throws.
     */
    public static void showChatMessage(String message) {
        if (message.equals("")) {
            return;
        }
        AnimationUtils.loadAnimation(appContext, R.anim.scale).reset();
        chatMessageView.clearAnimation();
        chatBoxLayout.clearAnimation();
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(4000);
        fadeOut.setRepeatCount(0);
        fadeOut.setRepeatMode(Animation.REVERSE);
        chatBoxLayout.bringToFront();
        chatMessageView.bringToFront();
        chatMessageView.setText(message);
        chatMessageView.startAnimation(fadeOut);
        chatBoxLayout.startAnimation(fadeOut);
        // A parent still draws a child view that has a running animation, so the message fades out
        // over four seconds and stays hidden once the animation ends.
        chatMessageView.setVisibility(View.INVISIBLE);
        chatBoxLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * labelTextSize and labelPadding (half the text size) position the pointer name labels.
     * initTextPaint reads labelTextSize, so this method must run first. initPointerBitmaps
     * replaces pointerPaint again.
     */
    private void initAnnotationPaints(){
        labelTextSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);
        labelPadding = labelTextSize / 2;
        pointerPaint = new Paint();
        pointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointerPaint.setStrokeWidth(8f);
        pointerPaint.setAntiAlias(true);

        pointerSelfPaint = new Paint();
        pointerSelfPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointerSelfPaint.setStrokeWidth(8f);
        pointerSelfPaint.setAntiAlias(true);
    }

    /**
     * One shared paint for every pointer name label. Its colour is set just before each drawText,
     * so no caller relies on its current colour.
     */
    private void initTextPaint(){
        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(labelTextSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setLinearText(true);
    }

    /**
     * Static exit for code that holds no reference to this screen. Any exception, including a
     * NullPointerException before the first onCreate, is only printed.
     */
    public static void finishActivity() {
        try {
            currentActivity.finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Allocates a fresh bitmap the size of the fitted image, which discards everything painted
     * before; it needs imageWidth, imageHeight and annotationView already set. The paint ends
     * yellow with a stroke of 0.5 % of the image width (4.8 px at 960 px), matching the
     * yellowColor held in currentColor.
     */
    public static void initAnnotationBitmap() {
        annotationBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        annotationCanvas = new Canvas(annotationBitmap);
        annotationPaint = new Paint();
        annotationPaint.setColor(0xffff0000);
        annotationPaint.setStyle(Paint.Style.STROKE);
        annotationPaint.setStrokeCap(Paint.Cap.ROUND);
        float strokeSize = imageWidth * 0.005f;
        annotationPaint.setStrokeWidth(strokeSize);
        annotationPaint.setAntiAlias(true);
        annotationPaint.setColor(Color.rgb(255,195,0));
        annotationView.setImageBitmap(annotationBitmap);
        canvasReady = true;
    }

    /**
     * The pointer bitmaps span the whole 4:3 frame, not just the image, because pointer positions
     * are sent and received as percentages of the frame. Both start transparent, so a new call
     * drops any pointer drawn so far.
     */
    public static void initPointerBitmaps() {
        pointerBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        pointerSelfBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        pointerCanvas = new Canvas(pointerBitmap);
        pointerSelfCanvas = new Canvas(pointerSelfBitmap);
        pointerPaint = new Paint();
        pointerPaint.setColor(0xffff0000);
        pointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
        float strokeSize = frameWidth * 0.005f;
        pointerPaint.setStrokeWidth(strokeSize);
        pointerPaint.setAntiAlias(true);

        pointerFrameView.setImageBitmap(pointerBitmap);
        pointerSelfView.setImageBitmap(pointerSelfBitmap);
        canvasReady = true;
    }

    /**
     * Order matters. The extras must come first, since the stream paths and the token come from
     * them. The controls stream opens before the image has loaded, and the annotation and pointer
     * streams open only in the load listener's onSuccess.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        userLeftApp = false;
        // Initialise static attributes
        this.currentColor = this.yellowColor;
        // Both static references point at this instance, and a later instance replaces them.
        currentActivity = this;
        appContext = this;
        // Full screen, not closed by touches outside
        setFinishOnTouchOutside(false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Init Database Service
        this.database = CollaborationService.getService("RTDatabase");
        // Because the throttle clock starts now, a touch within 50 ms of creation is drawn locally
        // but not sent.
        this.lastPointerTime = Calendar.getInstance().getTimeInMillis();
        this.drawObjectData = new ArrayList();
        this.drawObjects = new ArrayList();
        this.backPressed = false;

        //Load & bind image view..
        this.imageView = findViewById(R.id.imageView2);
        this.annotationView = findViewById(R.id.annotation);
        this.pointerFrameView = findViewById(R.id.pointerFrame);
        this.pointerSelfView = findViewById(R.id.pointerFrameSelf);
        // PhotoView's limit is removed so setZoom can apply any ratio the controls carry. The
        // buttons themselves stop at maxZoom = 1.5^4 = 5.0625, which is four zoom-in steps from 1.
        this.imageView.setMaximumScale(Float.MAX_VALUE);
        this.annotationView.setMaximumScale(Float.MAX_VALUE);
        this.maxZoom = (float) Math.pow(1.5d, 4.0d);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // computeLayout turns the display height into the frame height, so the frame is as tall as
        // the display.
        screenHeight = size.y;

        this.imageFrame = (FrameLayout) findViewById(R.id.frameLayoutImage);
        this.widgetFrame = (FrameLayout) findViewById(R.id.frameLayoutWidget);
        // Without extras nothing can be loaded or synced, so the screen reports "failed" and
        // finishes before any listener or handler is set up. No stream is open yet, so
        // closeSseConnections finds only null handles.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.imageUri = Uri.parse(bundle.getString("uri"));
            // The same "uri" string is parsed for imageUri and handed to ImageLoadTask, which is
            // bound to imageView.
            this.imageLoadTask = new ImageLoadTask(this.imageView);
            this.imageLoadTask.execute(bundle.getString("uri"));
            this.firebasePath = bundle.getString("firebasePath");
            this.token = bundle.getString("token");
            this.userId = bundle.getString("userId");
            this.roomId = bundle.getString("roomId");
            this.sessionId = bundle.getString("sessionId");
            this.userName = bundle.getString("userName");
        } else {
            saveStatus("failed");
            Toast.makeText(this, "File could not be loaded to viewer.", Toast.LENGTH_LONG).show();
            closeSseConnections();
            exitRequested = true;
            finish();
            return;
        }
        // This handler serves only the hide timer, because resetHideTimer removes every callback
        // queued on it.
        this.handler = new Handler();
        this.imageFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageActivity.this.resetHideTimer();
            }
        });
        // All layers start disabled so local PhotoView gestures cannot zoom or pan, and the view
        // follows only the shared controls. A touch listener is called only on an enabled view, so
        // pointerSelfView gets touches only after togglePointerAnnotation enables it.
        this.imageView.setEnabled(false);
        this.annotationView.setEnabled(false);
        this.pointerFrameView.setEnabled(false);
        this.pointerSelfView.setEnabled(false);
        this.widgetFrame.setEnabled(false);
        this.downButton = (ImageButton) findViewById(R.id.down);
        this.upButton = (ImageButton) findViewById(R.id.up);
        this.leftButton = (ImageButton) findViewById(R.id.left);
        this.rightButton = (ImageButton) findViewById(R.id.right);
        this.zoomInButton = (ImageButton) findViewById(R.id.in);
        this.zoomOutButton = (ImageButton) findViewById(R.id.out);
        this.pointerButton = (ImageButton) findViewById(R.id.pointerAnnotation);
        this.chatButton = (ImageButton) findViewById(R.id.chatButton);

        // The controls are shown at start and hidden after hideDelay (3 s) unless a touch restarts
        // the timer.
        this.handler.postDelayed(new Runnable() {
            public void run() {
                ImageActivity.this.hideControls();
            }
        }, (long) this.hideDelay);

        // Opened before the image has loaded. Events that arrive before canvasReady only update
        // controls, and applyControls in onSuccess then applies the gathered values in one go.
        connectControls(this.firebasePath + "/controls", this.token);

        this.imageLoadTask.setListener(new PageRenderListener() {
            @Override
            public void onError() {
                // A failed render is reported and ends the screen the same way as missing extras.
                saveStatus("failed");
                Toast.makeText(ImageActivity.this, "File could not be rendered", Toast.LENGTH_LONG).show();
                closeSseConnections();
                exitRequested = true;
                finish();
            }
            @Override
            public void onSuccess() {
                // The annotation and pointer streams start only here, once the image exists, so
                // their first events can draw as soon as the bitmaps are ready.
                saveStatus("succeeded");
                connectDrawObjects(ImageActivity.this.firebasePath + "/annotations/drawObjects", ImageActivity.this.token);
                connectDrawObjectData(ImageActivity.this.firebasePath + "/annotations/arrays/existing_drawObjects", ImageActivity.this.token);
                connectPointers(ImageActivity.this.firebasePath + "/pointer_annotation", ImageActivity.this.token);
                applyControls();
            }
        });

        // Touches on the top layer become this user's pointer. Each position is drawn at once in
        // pixels and sent as a percentage of the frame.
        this.pointerSelfView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                final int pointerIndex = event.getActionIndex();
                final int action = event.getActionMasked();
                final int pointerId = event.getPointerId(pointerIndex);
                int x = (int) event.getX();
                int y = (int) event.getY();
                ImageActivity.this.resetHideTimer();
                if (ImageActivity.this.pointerMode) {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // Example: x = 480 on a 960-px-wide frame gives xRatio 0.5 and xp 50.
                            float xRatio = (1.0f * ((float) x)) / ((float) ImageActivity.frameWidth);
                            float yRatio = (1.0f * ((float) y)) / ((float) ImageActivity.frameHeight);
                            float xp = xRatio * 100.0f;
                            float yp = yRatio * 100.0f;
                            try {
                                // Drawing comes before the throttle check, so the local pointer
                                // follows every event even when the network send is skipped.
                                ImageActivity.this.drawPointer((float) x, (float) y, "");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            Long currentPointerTime = Calendar.getInstance().getTimeInMillis();
                            // Sends at most once per 50 ms. The last position of a fast drag may
                            // go unsent, but ACTION_UP always sends a clear.
                            if (currentPointerTime - ImageActivity.this.lastPointerTime > 50) {
                                ImageActivity.this.sendPointer(xp, yp, false);
                                ImageActivity.this.lastPointerTime = currentPointerTime;
                            }
                            // The pointer button stays hidden while a finger is down and comes
                            // back on ACTION_UP.
                            ImageActivity.this.pointerButton.setVisibility(View.INVISIBLE);
                            ImageActivity.this.hideControls();
                            break;
                        case MotionEvent.ACTION_UP:
                            // Wipes this user's pointer layer and sends an empty value so other
                            // clients drop this pointer. The clear is sent outside the throttle.
                            ImageActivity.pointerSelfCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            ImageActivity.pointerSelfCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            ImageActivity.pointerSelfView.invalidate();
                            ImageActivity.this.pointerButton.setVisibility(View.VISIBLE);
                            ImageActivity.this.resetHideTimer();
                            ImageActivity.this.pointerMoveCount = 0;
                            ImageActivity.this.sendPointer(0.0f, 0.0f, true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float xRatio2 = (1.0f * ((float) x)) / ((float) ImageActivity.frameWidth);
                            float yRatio2 = (1.0f * ((float) y)) / ((float) ImageActivity.frameHeight);
                            float xp2 = xRatio2 * 100.0f;
                            float yp2 = yRatio2 * 100.0f;
                            try {
                                ImageActivity.this.drawPointer((float) x, (float) y, "");
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                            Long currentPointerTime2 = Calendar.getInstance().getTimeInMillis();
                            if (currentPointerTime2 - ImageActivity.this.lastPointerTime > 50) {
                                ImageActivity.this.sendPointer(xp2, yp2, false);
                                ImageActivity.this.lastPointerTime = currentPointerTime2;
                            }
                            // Counts moves since the last ACTION_UP, which resets it to 0.
                            ImageActivity.this.pointerMoveCount++;
                            ImageActivity.this.hideControls();
                            break;
                        // A cancelled gesture also sends the clear value, so other clients stop
                        // showing this pointer.
                        case MotionEvent.ACTION_CANCEL:
                            ImageActivity.this.resetHideTimer();
                            ImageActivity.this.sendPointer(0.0f, 0.0f, true);
                            Log.i("ACTION CANCEL", "CANCELLED");
                            break;
                    }
                }
                // Returning true for every event, ACTION_DOWN included, keeps the following MOVE
                // and UP events coming to this listener.
                return true;
            }
        });

        initAnnotationPaints();
        initTextPaint();
        // firebasePath needs at least two '/'-separated segments; with fewer, indexing the split
        // result throws ArrayIndexOutOfBoundsException and onCreate fails.
        String[] firebaseBasePathParts = this.firebasePath.split("/");
        String userColorPath = firebaseBasePathParts[0] + "/" + firebaseBasePathParts[1] + "/rooms/" + ImageActivity.roomId + "/room_data/users/" + ImageActivity.userId + "/ar_color";
        labelTextSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);
        labelPadding = labelTextSize / 2;
        // A 20-px rectangular outline. Its colour stays unset until togglePointerAnnotation sets
        // it.
        pointerBorder = new ShapeDrawable();
        pointerBorder.setShape(new RectShape());
        pointerBorder.getPaint().setStrokeWidth(20f);
        pointerBorder.getPaint().setStyle(Paint.Style.STROKE);
        // Static so showChatMessage can reach them.
        chatMessageView = findViewById(R.id.chatMessage);
        chatBoxLayout = findViewById(R.id.chatBox);

        // Reaction components
        initReactionViews();
        // Mic Button
        muteButton = (ImageButton) findViewById(R.id.mutePublisher);
        // The icon shows the shared muted flag as it stands at creation; toggleMicrophone keeps
        // the icon in step afterwards.
        muteButton.setImageResource(ChatRoomActivity.publisherMuted ? R.drawable.ic_mic_silent_24px : R.drawable.ic_mic_black_24dp);
        muteButton.setColorFilter(Color.BLACK);
    }

    /**
     * Closes every stream so no further event reaches a destroyed activity through runOnUiThread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.activityAlive = false;
        closeSseConnections();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Every return to the foreground clears exitRequested and the chat flag and broadcasts again
     * the voice commands this screen answers to. A failure there is only printed, so resuming
     * continues.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.inChatActivity = false;
        exitRequested = false;
        activityAlive = true;
        try {
            ArrayList<String> helpCommands = new ArrayList();
            helpCommands.add(getResources().getString(R.string.end_collaboration));
            helpCommands.add(getResources().getString(R.string.zoom_in));
            helpCommands.add(getResources().getString(R.string.zoom_out));
            helpCommands.add(getResources().getString(R.string.pointer_annotation));
            helpCommands.add(getResources().getString(R.string.scroll_up));
            helpCommands.add(getResources().getString(R.string.scroll_left));
            helpCommands.add(getResources().getString(R.string.scroll_right));
            helpCommands.add(getResources().getString(R.string.scroll_down));
            helpCommands.add(getResources().getString(R.string.toggle_mic));
            helpCommands.add(getResources().getString(R.string.open_chat));
            VoiceHelpBroadcaster.broadcastHelpCommands(helpCommands,ImageActivity.appContext);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.inChatActivity = false;
        this.activityAlive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called when the user sends the app to the background, e.g. with the home key. Leaving for
     * the chat does not count, because openChatActivity sets inChatActivity first.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!inChatActivity){
            userLeftApp = true;
        }
    }

    /**
     * Non-sticky immersive mode lets a swipe bring the system bars back, so the flags are applied
     * again each time the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Each stream is checked for null because the controls stream opens in onCreate and the others
     * only after a successful load.
     */
    public void closeSseConnections() {
        if (this.controlsSse != null) {
            this.controlsSse.close();
        }
        if (this.drawObjectsSse != null) {
            this.drawObjectsSse.close();
        }
        if (this.drawDataSse != null) {
            this.drawDataSse.close();
        }
        if (this.pointersSse != null) {
            this.pointersSse.close();
        }
    }

    /**
     * Reached from the controls stream when the session is closed remotely. It leaves without
     * sending a close request, unlike the second back press.
     */
    public void exitCollaboration() {
        this.inChatActivity = false;
        this.exitRequested = true;
        closeSseConnections();
        finish();
    }

    /**
     * Two presses within 2 s leave the screen. The first press only shows a hint and arms the
     * flag, and the runnable disarms it after 2000 ms. The second press closes the streams, asks
     * the server to close the collaboration and finishes.
     */
    @Override
    public void onBackPressed() {
        if (this.backPressed) {
            super.onBackPressed();
            closeSseConnections();
            closeCollaborationByButton(null);
            this.exitRequested = true;
            finish();
            return;
        }
        this.backPressed = true;
        Toast.makeText(this, R.string.second_back, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ImageActivity.this.backPressed = false;
            }
        }, 2000);
    }

    /**
     * The view argument is not read, so this works both as a layout click handler and as a direct
     * call with null. The response is not acted on.
     */
    public void closeCollaborationByButton(View view) {
        CloseCollaboration closeCollaboration = new CloseCollaboration();
        closeCollaboration.setToken(this.token);
        closeCollaboration.setRoom_id(this.roomId);
        closeCollaboration.setSession_id(this.sessionId);
        CollaborationService.getService("CloudFunction").closeCollaboration(closeCollaboration).enqueue(new Callback<CloseCollaboration>() {
            @Override
            public void onResponse(Call<CloseCollaboration> call, Response<CloseCollaboration> response) {
                if (response.body() == null) {
                    response.errorBody();
                }
            }
            @Override
            public void onFailure(Call<CloseCollaboration> call, Throwable t) {
            }
        });
    }

    /**
     * inChatActivity is set before the chat starts so onUserLeaveHint does not count this as
     * leaving the app; exitRequested marks the move as intended.
     */
    public void openChatActivity(View view) {
        this.exitRequested = true;
        this.inChatActivity = true;
        Intent intent = new Intent(this, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Applies the controls gathered before the image loaded. zoomRatio is set before setZoom, so
     * setZoom sees no zoom-in and skips its delayed re-scroll; the scroll is applied right after
     * instead. initialSync is set so the next stream event only records the refresh and revert
     * tokens.
     */
    public void applyControls() {
        this.scrollX = this.controls.x;
        this.scrollY = this.controls.y;
        this.zoomRatio = this.controls.zoom_ratio;
        setZoom(this.controls.zoom_ratio);
        setVerticalScroll(this.controls.y);
        setHorizontalScroll(this.controls.x);
        this.initialSync = true;
    }

    /**
     * Triggered by a change of revert token. It returns to zoom 1, drops every annotation and
     * icon, wipes the bitmap and runs redrawAll, which then draws nothing because both lists are
     * empty.
     */
    public void resetAll() {
        resetZoom();
        clearDrawObjects();
        clearCanvas();
        redrawAll();
    }

    /**
     * removeAll with the list itself empties it. The icons leave the frame here, but
     * drawObjectViews keeps them until redrawAll clears it.
     */
    public void clearDrawObjects() {
        this.drawObjects.removeAll(this.drawObjects);
        this.drawObjectData.removeAll(this.drawObjectData);
        clearWidgets();
    }

    /**
     * Animates both views back to scale 1 and scroll 0 and returns the scaled sizes to the base
     * size. controls is left untouched, so a later controls event with a different zoom applies
     * that zoom again.
     */
    public void resetZoom() {
        this.imageView.setScale(1, true);
        this.annotationView.setScale(1, true);
        this.imageView.scrollTo(0, 0);
        this.annotationView.scrollTo(0, 0);
        this.zoomRatio = 1.0f;
        scaledWidth = (int) (((float) baseWidth) * 1.0f);
        scaledHeight = (int) (1.0f * ((float) baseHeight));
    }

    /**
     * Rebuilds all annotations from scratch in drawObjectData order. For each data entry it sets
     * the paint from that entry's colour and weight, then draws every drawObjects element with the
     * same id. continue moves to the next element, so repeated ids are all drawn. Types other than
     * the five shapes go to drawIcon. Any exception stops the rest of the pass and is only
     * printed.
     */
    public void redrawAll() {
        try {
            ImageActivity.this.clearCanvas();
            ImageActivity.this.clearWidgets();
            // The widget map is emptied because drawIcon refills it for each icon drawn below;
            // otherwise reattachWidgets would add views whose annotations are gone.
            ImageActivity.this.drawObjectViews.clear();
            if (drawObjectData != null) {
                for (int index = 0; index < drawObjectData.size(); index++) {
                    setStrokeColor(this.drawObjectData.get(index).color, this.drawObjectData.get(index).weight);
                    for (int image_id = 0; image_id < drawObjects.size(); image_id++) {
                        if (this.drawObjectData.get(index).id.equals(this.drawObjects.get(image_id).id)) {
                            if (this.drawObjectData.get(index).type.equals("line")) {
                                drawLineObject(this.drawObjects.get(image_id));
                                continue;
                            } else if (this.drawObjectData.get(index).type.equals("text")) {
                                drawText(this.drawObjects.get(image_id));
                                continue;
                            } else if (this.drawObjectData.get(index).type.equals("rectangle")) {
                                drawRectangle(this.drawObjects.get(image_id));
                                continue;
                            } else if (this.drawObjectData.get(index).type.equals("ellipse")) {
                                drawOval(this.drawObjects.get(image_id));
                                continue;
                            } else if (this.drawObjectData.get(index).type.equals("arrow")) {
                                drawArrow(this.drawObjects.get(image_id));
                                continue;
                            } else {
                                drawIcon(this.drawObjects.get(image_id));
                                continue;
                            }
                        }
                    }
                }
            }
            // The bitmap is set again and the scale copied from imageView so the overlay stays
            // aligned with the image.
            annotationView.setImageBitmap(annotationBitmap);
            annotationView.setScale(imageView.getScale());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows every on-screen button, including pointer, chat and mute; hideControls reverses it.
     */
    public void showControls() {
        this.downButton.setVisibility(View.VISIBLE);
        this.upButton.setVisibility(View.VISIBLE);
        this.leftButton.setVisibility(View.VISIBLE);
        this.rightButton.setVisibility(View.VISIBLE);
        this.zoomInButton.setVisibility(View.VISIBLE);
        this.zoomOutButton.setVisibility(View.VISIBLE);
        this.pointerButton.setVisibility(View.VISIBLE);
        this.chatButton.setVisibility(View.VISIBLE);
        this.muteButton.setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        // On the two brands named here the buttons are never hidden. The comparison is exact and
        // case-sensitive.
        if (!( Build.BRAND.equals("RealWear"))&&!(Build.BRAND.equals("vuzix"))){
            this.downButton.setVisibility(View.INVISIBLE);
            this.upButton.setVisibility(View.INVISIBLE);
            this.leftButton.setVisibility(View.INVISIBLE);
            this.rightButton.setVisibility(View.INVISIBLE);
            this.zoomInButton.setVisibility(View.INVISIBLE);
            this.zoomOutButton.setVisibility(View.INVISIBLE);
            this.pointerButton.setVisibility(View.INVISIBLE);
            this.chatButton.setVisibility(View.INVISIBLE);
            this.muteButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Any touch shows the buttons and restarts the 3 s countdown. Removing all callbacks first
     * also cancels the initial hide from onCreate, so at most one hide is pending.
     */
    public void resetHideTimer() {
        showControls();
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageActivity.this.hideControls();
            }
        }, (long) this.hideDelay);
    }

    // Fits the image into a 4:3 frame as high as the screen
    public static void computeLayout(int width, int height) {
        // Example: a screenHeight of 720 gives a 960 × 720 frame. A 1920 × 1080 image has factors
        // 2.0 and 1.5; the width wins, so it becomes 960 × 540. A 1000 × 2000 image has 1.04 and
        // 2.78; the height wins, so it becomes 360 × 720. A zero dimension takes the whole frame.
        frameHeight = screenHeight;
        // int truncation: a screenHeight of 721 gives 961 pixels, not 961.33.
        int fitWidth = (int) (screenHeight * 4.0 / 3.0);
        frameWidth = fitWidth;
        if (width != 0 && height != 0) {
            float fitFactWidth = ((float) width) / fitWidth;
            float fitFactHeight = ((float) height) / screenHeight;
            if (fitFactWidth > fitFactHeight) {
                height = (int) (height * 1.0 / fitFactWidth);
                width = fitWidth;
            } else if (fitFactWidth <= fitFactHeight) {
                width = (int) (width * 1.0 / fitFactHeight);
                height = screenHeight;
            }
        } else {
            width = frameWidth;
            height = frameHeight;
        }
        // All three size pairs restart at the fitted size, i.e. zoom 1, and both bitmap
        // initializers run, so anything painted earlier is lost until it is redrawn. This reads
        // screenHeight, so it must run after onCreate, and it must run on the UI thread because it
        // sets view bitmaps.
        imageWidth = width;
        imageHeight = height;
        baseWidth = width;
        baseHeight = height;
        scaledWidth = width;
        scaledHeight = height;
        initAnnotationBitmap();
        initPointerBitmaps();
    }

    /**
     * Hides only the painted bitmap layer; icon widgets in widgetFrame stay visible.
     */
    public void hideAnnotation() {
        this.annotationView.setVisibility(View.INVISIBLE);
    }

    public void showAnnotation() {
        this.annotationView.setVisibility(View.VISIBLE);
    }

    /**
     * Each step multiplies by 1.5: 1, 1.5, 2.25, 3.375, 5.0625, and any further step is capped at
     * maxZoom. Only controls changes here; the view zooms when the written value returns on the
     * controls stream, and the buttons stay disabled until saveControls gets an answer.
     */
    public void zoomIn(View view) {
        disableControls();
        resetHideTimer();
        float zoom = this.controls.getZoom_ratio();
        zoom *= 1.5f;
        if (zoom > this.maxZoom) {
            zoom = this.maxZoom;
        }
        this.controls.setZoom_ratio(zoom);
        saveControls(this.controls);
    }

    /**
     * Divides by 1.5 with a floor of 1, e.g. 1.2 / 1.5 = 0.8 becomes 1.
     */
    public void zoomOut(View view) {
        disableControls();
        resetHideTimer();
        float zoom = this.controls.getZoom_ratio();
        zoom /= 1.5f;
        this.controls.setZoom_ratio(zoom < 1.0f ? 1.0f : zoom);
        saveControls(this.controls);
    }

    /**
     * Moves the shared vertical position 0.1 towards the top as long as the image's top edge stays
     * at or above the frame's top after the step; otherwise it snaps to the position where the two
     * edges meet. The check uses the frame height, not baseHeight.
     */
    public void scrollUp(View view) {
        disableControls();
        resetHideTimer();
        // Pixel offset after the step, since (y − 0.1) − 0.5 = y − 0.6. Example with a 720 frame,
        // zoom 2 and scaledHeight 1440: at y 0.5 the offset is −144, and 720 − 144 > 360, so y
        // becomes 0.4. At y 0.3 it is −432, and 288 < 360, so y snaps to (360 − 720) / 1440 + 0.5
        // = 0.25, where the top edge meets the frame top.
        float newPosition = (this.controls.getY() - 0.6f) * ((float) this.imageFrame.getHeight()) * this.zoomRatio;
        if (((float) this.scaledHeight) / 2.0f + newPosition > ((float) this.imageFrame.getHeight()) / 2.0f) {
            this.controls.setY(this.controls.getY() - 0.1f);
            saveControls(this.controls);
        } else {
            this.controls.setY(((((float) this.imageFrame.getHeight()) / 2.0f - ((float) this.scaledHeight) / 2.0f) / (((float) this.imageFrame.getHeight()) * this.zoomRatio)) + 0.5f);
            saveControls(this.controls);
        }
    }

    /**
     * Mirror of scrollUp for the bottom edge: (y + 0.1) − 0.5 = y − 0.4, and the snap puts the
     * image's bottom edge on the frame's bottom.
     */
    public void scrollDown(View view) {
        disableControls();
        resetHideTimer();
        float newPosition = (this.controls.getY() - 0.4f) * ((float) this.imageFrame.getHeight()) * this.zoomRatio;
        if (((float) this.scaledHeight) / 2.0f - newPosition > ((float) this.imageFrame.getHeight()) / 2.0f) {
            this.controls.setY(this.controls.getY() + 0.1f);
            saveControls(this.controls);
        } else {
            this.controls.setY(((((float) this.scaledHeight) / 2.0f - ((float) this.imageFrame.getHeight()) / 2.0f) / (((float) this.imageFrame.getHeight()) * this.zoomRatio)) + 0.5f);
            saveControls(this.controls);
        }
    }

    /**
     * Same rule for the left edge, using the frame width. The halves here are int divisions, e.g.
     * 961 / 2 = 480, and the snap divides that int difference by a float.
     */
    public void scrollLeft(View view) {
        disableControls();
        resetHideTimer();
        float newPosition = (this.controls.getX() - 0.6f) * ((float) this.imageFrame.getWidth()) * this.zoomRatio;
        if (this.scaledWidth / 2 + newPosition > this.imageFrame.getWidth() / 2) {
            this.controls.setX(this.controls.getX() - 0.1f);
            saveControls(this.controls);
        } else {
            this.controls.setX(((this.imageFrame.getWidth() / 2 - this.scaledWidth / 2) / (((float) this.imageFrame.getWidth()) * this.zoomRatio)) + 0.5f);
            saveControls(this.controls);
        }
    }

    /**
     * Mirror of scrollLeft for the right edge, with (x + 0.1) − 0.5 = x − 0.4.
     */
    public void scrollRight(View view) {
        disableControls();
        resetHideTimer();
        float newPosition = (this.controls.getX() - 0.4f) * ((float) this.imageFrame.getWidth()) * this.zoomRatio;
        if (this.scaledWidth / 2 - newPosition > this.imageFrame.getWidth() / 2) {
            this.controls.setX(this.controls.getX() + 0.1f);
            saveControls(this.controls);
        } else {
            this.controls.setX(((this.scaledWidth / 2 - this.imageFrame.getWidth() / 2) / (((float) this.imageFrame.getWidth()) * this.zoomRatio)) + 0.5f);
            saveControls(this.controls);
        }
    }

    /**
     * Only the six navigation buttons are toggled; pointer, chat and mute stay usable while a
     * write is pending.
     */
    public void enableControls() {
        this.downButton.setEnabled(true);
        this.upButton.setEnabled(true);
        this.leftButton.setEnabled(true);
        this.rightButton.setEnabled(true);
        this.zoomInButton.setEnabled(true);
        this.zoomOutButton.setEnabled(true);
    }

    public void disableControls() {
        this.downButton.setEnabled(false);
        this.upButton.setEnabled(false);
        this.leftButton.setEnabled(false);
        this.rightButton.setEnabled(false);
        this.zoomInButton.setEnabled(false);
        this.zoomOutButton.setEnabled(false);
    }

    /**
     * Positions are fractions of the canvas. The oval is centred at (width × x1, height × y1) and
     * spans the canvas width × drawObject.width by the canvas height × drawObject.height. Example
     * on 960 × 540 with 0.5, 0.5, 0.2, 0.1: centre (480, 270), size 192 × 54, rect 384, 243, 576,
     * 297.
     */
    public void drawOval(DrawObject drawObject) {
        // setStrokeColor runs only when the colour or weight differs from the cached values.
        if (!drawObject.color.equals(this.currentColor) || drawObject.weight != this.strokeRatio) {
            setStrokeColor(drawObject.color, drawObject.weight);
        }
        float x = ((float) this.annotationCanvas.getWidth()) * drawObject.x1;
        float y = ((float) this.annotationCanvas.getHeight()) * drawObject.y1;
        float width = ((float) this.annotationCanvas.getWidth()) * drawObject.width;
        float height = ((float) this.annotationCanvas.getHeight()) * drawObject.height;
        RectF rect = new RectF();
        rect.left = x - (width / 2.0f);
        rect.top = y - (height / 2.0f);
        rect.right = x + (width / 2.0f);
        rect.bottom = y + (height / 2.0f);
        this.annotationCanvas.drawOval(rect, this.annotationPaint);
        // The overlay's scale is copied from imageView after each draw so the two layers keep the
        // same zoom.
        this.annotationView.setScale(this.imageView.getScale());
        this.annotationView.invalidate();
    }

    /**
     * Draws a segment between the two scaled points; a zero-length segment, such as a single tap,
     * becomes a dot.
     */
    public void drawLineObject(DrawObject drawObject) {
        if (!drawObject.color.equals(this.currentColor)) {
            setStrokeColor(drawObject.color, drawObject.weight);
        }
        if (drawObject.weight != this.strokeRatio) {
            setStrokeColor(drawObject.color, drawObject.weight);
        }

        float x1, y1, x2, y2;
        x1 = ((float) this.annotationCanvas.getWidth()) * drawObject.x1;
        y1 = ((float) this.annotationCanvas.getHeight()) * drawObject.y1;
        x2 = ((float) this.annotationCanvas.getWidth()) * drawObject.x2;
        y2 = ((float) this.annotationCanvas.getHeight()) * drawObject.y2;
        this.annotationPaint.setStyle(Paint.Style.FILL);
        // A dot's diameter equals the stroke width: 960 px × 0.005 = 4.8 px gives a radius of 2.4.
        // The stroke width is then restored from imageWidth, which equals the canvas width.
        if (x1 == x2 && y1 == y2) {
            float strokeWidth = ((float) this.annotationCanvas.getWidth()) * this.strokeRatio;
            this.annotationPaint.setStrokeWidth(0);
            this.annotationCanvas.drawCircle(x2, y2, strokeWidth / 2, this.annotationPaint);
            this.annotationPaint.setStrokeWidth(imageWidth * this.strokeRatio);
        } else {
            this.annotationCanvas.drawLine(x1, y1, x2, y2, this.annotationPaint);
        }
        // STROKE is restored so later rectangles, ovals and arrows are outlined, not filled.
        this.annotationPaint.setStyle(Paint.Style.STROKE);
        this.annotationView.setScale(this.imageView.getScale());
        this.annotationView.invalidate();
    }

    /**
     * Unlike the oval, the rectangle starts at the scaled (x1, y1) point and extends right and
     * down by the scaled width and height.
     */
    public void drawRectangle(DrawObject drawObject) {
        if (!drawObject.color.equals(this.currentColor) || drawObject.weight != this.strokeRatio) {
            setStrokeColor(drawObject.color, drawObject.weight);
        }
        float x1, y1, x2, y2, width, height;
        x1 = ((float) this.annotationCanvas.getWidth()) * drawObject.x1;
        y1 = ((float) this.annotationCanvas.getHeight()) * drawObject.y1;
        width = ((float) this.annotationCanvas.getWidth()) * drawObject.width;
        height = ((float) this.annotationCanvas.getHeight()) * drawObject.height;
        x2 = x1 + width;
        y2 = y1 + height;
        this.annotationCanvas.drawRect(x1, y1, x2, y2, this.annotationPaint);
        this.annotationView.setScale(this.imageView.getScale());
        this.annotationView.invalidate();
    }

    /**
     * Only a colour change resets the paint, because here the weight sets the text size rather
     * than the stroke: weight × imageHeight, e.g. 0.05 × 540 = 27 px. The y coordinate is the text
     * baseline.
     */
    public void drawText(DrawObject drawObject) {
        if (!drawObject.color.equals(this.currentColor)) {
            setStrokeColor(drawObject.color, drawObject.weight);
        }
        this.annotationPaint.setStyle(Paint.Style.FILL);
        float x = ((float) this.annotationCanvas.getWidth()) * drawObject.x1;
        float y = ((float) this.annotationCanvas.getHeight()) * drawObject.y1;
        String text = drawObject.text;
        this.annotationPaint.setStrokeWidth(0);
        this.annotationPaint.setTextSize(drawObject.weight * imageHeight);
        this.annotationCanvas.drawText(text, x, y, this.annotationPaint);
        this.annotationView.setScale(this.imageView.getScale());
        this.annotationView.invalidate();
        // The paint is returned to STROKE and to the pen's width, so rectangles and ovals drawn
        // after the text stay outlined at that width.
        this.annotationPaint.setStyle(Paint.Style.STROKE);
        this.annotationPaint.setStrokeWidth(imageWidth * this.strokeRatio);
    }

    /**
     * Icon annotations are separate ImageViews placed over the image. Each is square with side
     * scaledWidth × width. zeroX and zeroY are the scaled image's top-left corner in widgetFrame
     * coordinates, found from the frame centre, half the scaled size and the image's scroll, and
     * the margins centre the icon on the scaled point.
     */
    public void drawIcon(DrawObject drawObject) {
        ImageView imageView = new ImageView(this);
        FrameLayout.LayoutParams iconParms = new FrameLayout.LayoutParams(Math.round(((float) ImageActivity.scaledWidth) * drawObject.width), Math.round(((float) ImageActivity.scaledWidth) * drawObject.width));
        // Example: a 960 × 720 frame, a 960 × 540 scaled image and no scroll give zeroX 0 and
        // zeroY 90. With 0.5, 0.5 and width 0.05, the side is 48 px, the left margin 480 − 24 =
        // 456 and the top margin 270 + 90 − 24 = 336.
        float zeroX = (((float) this.widgetFrame.getWidth()) / 2.0f) - (((float) ImageActivity.scaledWidth) / 2.0f) - this.imageView.getScrollX();
        float zeroY = (((float) this.widgetFrame.getHeight()) / 2.0f) - (((float) scaledHeight) / 2.0f) - this.imageView.getScrollY();
        iconParms.leftMargin = Math.round((((float) ImageActivity.scaledWidth) * drawObject.x1) + zeroX - ((((float) ImageActivity.scaledWidth) * drawObject.width) / 2.0f));
        iconParms.topMargin = Math.round((((float) ImageActivity.scaledHeight) * drawObject.y1) + zeroY - ((((float) ImageActivity.scaledWidth) * drawObject.width) / 2.0f));

        // Fresh animations are loaded for each icon; only the left and right arrows use one, as
        // rotations.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotateleft);
        Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotateright);
        Pair<ImageView, Animation> viewPair = null;
        //Setting images
        if (drawObject.type.equals("leftArrow"))
        {
            imageView.setImageResource(R.drawable.leftarrow);
            viewPair = new Pair<>(imageView, animation);
            imageView.setAnimation(animation);
        }
        else if (drawObject.type.equals("rightArrow"))
        {
            imageView.setImageResource(R.drawable.rightarrow);
            viewPair = new Pair<>(imageView, animation2);
            imageView.setAnimation(animation2);
        }
        else if (drawObject.type.equals("warning"))
        {
            imageView.setImageResource(R.drawable.warning);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("cold"))
        {
            imageView.setImageResource(R.drawable.cold);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("electric"))
        {
            imageView.setImageResource(R.drawable.electric);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("explosive"))
        {
            imageView.setImageResource(R.drawable.explosive);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("fire"))
        {
            imageView.setImageResource(R.drawable.fire);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("press"))
        {
            imageView.setImageResource(R.drawable.press);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("radiation"))
        {
            imageView.setImageResource(R.drawable.radiation);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("skull"))
        {
            imageView.setImageResource(R.drawable.skull);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("touch"))
        {
            imageView.setImageResource(R.drawable.touch);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("icon1"))
        {
            imageView.setImageResource(R.drawable.icon1);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("icon2"))
        {
            imageView.setImageResource(R.drawable.icon2);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("icon3"))
        {
            imageView.setImageResource(R.drawable.icon3);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("icon4"))
        {
            imageView.setImageResource(R.drawable.icon4);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("icon5"))
        {
            imageView.setImageResource(R.drawable.icon5);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("icon6"))
        {
            imageView.setImageResource(R.drawable.icon6);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("icon7"))
        {
            imageView.setImageResource(R.drawable.icon7);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("icon8"))
        {
            imageView.setImageResource(R.drawable.icon8);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("icon9"))
        {
            imageView.setImageResource(R.drawable.icon9);
            viewPair = new Pair<>(imageView, null);
        }
        else if (drawObject.type.equals("icon10"))
        {
            imageView.setImageResource(R.drawable.icon10);
            viewPair = new Pair<>(imageView, null);
        }

        // Only known types get a widget
        if (viewPair != null) {
            drawObjectViews.put(drawObject, viewPair);
            this.widgetFrame.addView(imageView, iconParms);
            this.widgetFrame.invalidate();
        }
    }

    /**
     * Puts every stored icon back into the frame at positions recomputed from the current scale
     * and scroll. addView throws IllegalStateException for a view that still has a parent, so
     * clearWidgets must run first, as both scroll setters do.
     */
    public void reattachWidgets() {
        for (Map.Entry<DrawObject, Pair> entry : this.drawObjectViews.entrySet()) {
            ImageView imageView = (ImageView) entry.getValue().first;
            Animation renderAnimation = (Animation)entry.getValue().second;

            if (renderAnimation != null) {
                imageView.setAnimation(renderAnimation);}

            //Setting properties
            FrameLayout.LayoutParams iconParms = new FrameLayout.LayoutParams(Math.round(((float) scaledWidth) * entry.getKey().width), Math.round(((float) scaledWidth) * entry.getKey().width));
            float zeroX = (((float) this.widgetFrame.getWidth()) / 2.0f) - (((float) scaledWidth) / 2.0f) - this.imageView.getScrollX();
            float zeroY = (((float) this.widgetFrame.getHeight()) / 2.0f) - (((float) scaledHeight) / 2.0f) - this.imageView.getScrollY();
            // This truncates with an int cast while drawIcon rounds, so an icon laid out again can
            // sit up to one pixel from its first position.
            iconParms.leftMargin = (int) ((((float) scaledWidth) * entry.getKey().x1) + zeroX - ((((float) scaledWidth) * entry.getKey().width) / 2.0f));
            iconParms.topMargin = (int) ((((float) scaledHeight) * entry.getKey().y1) + zeroY - ((((float) scaledWidth) * entry.getKey().width) / 2.0f));

            this.widgetFrame.addView(imageView, iconParms);
        }

    }

    /**
     * Three strokes share the second scaled point: a shaft from the first point to it, and two
     * head strokes from it to the third and fourth points.
     */
    public void drawArrow(DrawObject drawObject) {
        if (!drawObject.color.equals(this.currentColor) || drawObject.weight != this.strokeRatio) {
            setStrokeColor(drawObject.color, drawObject.weight);
        }
        float x1, y1, x2, y2, x3, y3, x4, y4;
        x1 = ((float) this.annotationCanvas.getWidth()) * drawObject.x1;
        y1 = ((float) this.annotationCanvas.getHeight()) * drawObject.y1;
        x2 = ((float) this.annotationCanvas.getWidth()) * drawObject.x2;
        y2 = ((float) this.annotationCanvas.getHeight()) * drawObject.y2;
        x3 = ((float) this.annotationCanvas.getWidth()) * drawObject.x3;
        y3 = ((float) this.annotationCanvas.getHeight()) * drawObject.y3;
        x4 = ((float) this.annotationCanvas.getWidth()) * drawObject.x4;
        y4 = ((float) this.annotationCanvas.getHeight()) * drawObject.y4;
        this.annotationCanvas.drawLine(x1, y1, x2, y2, this.annotationPaint);
        this.annotationCanvas.drawLine(x2, y2, x3, y3, this.annotationPaint);
        this.annotationCanvas.drawLine(x2, y2, x4, y4, this.annotationPaint);
        this.annotationView.setScale(this.imageView.getScale());
        this.annotationView.invalidate();
    }

    /**
     * CLEAR mode turns every pixel transparent. An exception, e.g. from a null canvas before
     * computeLayout, is ignored, so callers can clear at any time.
     */
    public void clearCanvas() {
        try {
            ImageActivity.annotationCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            this.annotationView.setImageBitmap(annotationBitmap);
            this.annotationView.setScale(this.imageView.getScale());
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the icon views only from the frame; drawObjectViews still holds them.
     */
    public void clearWidgets() {
        this.widgetFrame.removeAllViews();
        this.widgetFrame.clearDisappearingChildren();
    }

    /**
     * Zooms below 1 are ignored, and NaN fails both tests, so it is ignored too. Both layers scale
     * at once, without animation. On a zoom-in, the stored scroll fractions are applied again 200
     * ms later, by which time they are converted with the new zoomRatio. Every accepted call
     * redraws all annotations.
     */
    public void setZoom(float zoom) {
        if (zoom >= 1.0f && zoom <= Integer.MAX_VALUE) {
            this.imageView.setScale(zoom, false);
            this.annotationView.setScale(zoom, false);
            if (this.zoomRatio < zoom) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ImageActivity.this.setHorizontalScroll(ImageActivity.this.scrollX);
                        ImageActivity.this.setVerticalScroll(ImageActivity.this.scrollY);
                    }
                }, 200);
            }
            this.zoomRatio = zoom;
            // Example: a 960 × 540 base at zoom 2.25 gives 2160 × 1215.
            scaledWidth = Math.round(((float) baseWidth) * zoom);
            scaledHeight = Math.round(((float) baseHeight) * zoom);
            redrawAll();
        }
    }

    /**
     * Only the four exact rgb strings change the paint colour; any other string leaves the
     * previous colour while currentColor still records it. The width is imageWidth × weight, e.g.
     * 960 × 0.01 = 9.6 px.
     */
    public void setStrokeColor(String color, float weight) {
        this.strokeRatio = weight;
        ImageActivity.annotationPaint.setStyle(Paint.Style.STROKE);
        this.currentColor = color;
        ImageActivity.annotationPaint.setStrokeWidth(((float) ImageActivity.imageWidth) * this.strokeRatio);
        if (color.equals(this.redColor)) {
            ImageActivity.annotationPaint.setColor(Color.rgb(255,0,10));
        } else if (color.equals(this.greenColor)) {
            ImageActivity.annotationPaint.setColor(Color.rgb(0,206,136));
        } else if (color.equals(this.whiteColor)) {
            ImageActivity.annotationPaint.setColor(Color.rgb(255,255,255));
        } else if (color.equals(this.yellowColor)) {
            ImageActivity.annotationPaint.setColor(Color.rgb(255,195,0));
        }
    }

    /**
     * Converts a fraction into pixels from the centre: (x − 0.5) × baseWidth × zoomRatio, e.g. 0.6
     * with 960 at zoom 2 gives 192 px. Both layers keep imageView's vertical scroll, and the icons
     * are laid out again because their margins depend on the scroll.
     */
    public void setHorizontalScroll(float scrollX) {
        float scrollPixels = (scrollX - 0.5f) * ((float) this.baseWidth) * this.zoomRatio;
        this.imageView.scrollTo(Math.round(scrollPixels), this.imageView.getScrollY());
        this.annotationView.scrollTo(Math.round(scrollPixels), this.imageView.getScrollY());
        this.scrollX = scrollX;
        clearWidgets();
        reattachWidgets();
    }

    /**
     * Vertical counterpart using baseHeight. It takes the horizontal scroll from imageView, so the
     * horizontal scroll must already be applied there.
     */
    public void setVerticalScroll(float scrollY) {
        float scrollPixels = (scrollY - 0.5f) * ((float) this.baseHeight) * this.zoomRatio;
        this.imageView.scrollTo(this.imageView.getScrollX(), Math.round(scrollPixels));
        annotationView.scrollTo(this.imageView.getScrollX(), Math.round(scrollPixels));
        this.scrollY = scrollY;
        clearWidgets();
        reattachWidgets();
    }

    /**
     * Writes the whole controls object. Every outcome, whether a body, an error body or a failure,
     * enables again the navigation buttons that the button handlers disabled.
     */
    public void saveControls(CollaborationControls collaborationControls) {
        CollaborationService.getService("RTDatabase").updateControls(this.firebasePath, this.token, collaborationControls).enqueue(new Callback<CollaborationControls>() {
            @Override
            public void onResponse(Call<CollaborationControls> call, Response<CollaborationControls> response) {
                if (response.body() != null) {
                    ImageActivity.this.enableControls();
                } else if (response.errorBody() != null) {
                    ImageActivity.this.enableControls();
                }
            }

            @Override
            public void onFailure(Call<CollaborationControls> call, Throwable t) {
                ImageActivity.this.enableControls();
            }
        });
    }

    /**
     * Reports "succeeded" or "failed" for this user; the reply is not acted on.
     */
    public void saveStatus(String status) {
        CollaborationStatus collaborationStatus = new CollaborationStatus();
        collaborationStatus.setStatus(status);
        CollaborationService.getService("RTDatabase").updateStatus(this.firebasePath, this.userId, this.token, collaborationStatus).enqueue(new Callback<CollaborationStatus>() {
            @Override
            public void onResponse(Call<CollaborationStatus> call, Response<CollaborationStatus> response) {
                if (response.body() != null) {
                    response.body().toString();
                } else if (response.errorBody() != null) {
                    Log.d("", "");
                }
            }

            @Override
            public void onFailure(Call<CollaborationStatus> call, Throwable t) {
                Log.d("", "");
            }
        });
    }

    /**
     * Seeds controls with a centred, unzoomed, open state so applyControls has usable values if no
     * event has come yet, then streams updates into it.
     */
    private void connectControls(String connectionString, String token) {
        OkSse oksse = new OkSse();
        Request request = FirebaseStreamRequest.buildStreamRequest(connectionString, token);
        this.controls.x = 0.5f;
        this.controls.y = 0.5f;
        this.controls.refresh = "no";
        this.controls.revert = "no";
        this.controls.zoom_ratio = 1.0f;
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Parsed controls are written into the existing controls object
        gsonBuilder.registerTypeAdapter(CollaborationControls.class, new InstanceCreator<CollaborationControls>() {
            @Override
            public CollaborationControls createInstance(Type typeOfSrc) {
                return ImageActivity.this.controls;
            }
        });
        final Gson gson = gsonBuilder.create();

        this.controlsSse = oksse.newServerSentEvent(request, new ServerSentEvent.Listener() {

            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                // A close event is matched against the whole message text and ends the session at
                // once.
                if (message.equals("{\"path\":\"/close\",\"data\":true}")) {
                    ImageActivity.this.exitCollaboration();
                } else {
                    try {
                        if (!event.equals("keep-alive") && message != null) {
                            // getJSONObject throws JSONException when data is not an object, e.g.
                            // a bare number or true; such events are caught and skipped.
                            JSONObject responseObject = new JSONObject(message).getJSONObject("data");
                            if (responseObject != null) {
                                // Parsing runs on the thread that delivers the event; only the
                                // view changes go through runOnUiThread.
                                ImageActivity.this.controls = gson.fromJson(responseObject.toString(), CollaborationControls.class);
                                if (ImageActivity.this.controls != null) {
                                    if (ImageActivity.this.controls.close) {
                                        ImageActivity.this.exitCollaboration();
                                    } else if (ImageActivity.this.canvasReady) {
                                        ImageActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Each part is applied only if it differs from what
                                                // the views show, and zoom comes first so the scroll
                                                // is converted at the new zoom.
                                                if (ImageActivity.this.zoomRatio != ImageActivity.this.controls.zoom_ratio) {
                                                    ImageActivity.this.setZoom(ImageActivity.this.controls.zoom_ratio);
                                                }
                                                if (ImageActivity.this.scrollX != ImageActivity.this.controls.x) {
                                                    ImageActivity.this.setHorizontalScroll(ImageActivity.this.controls.x);
                                                }
                                                if (ImageActivity.this.scrollY != ImageActivity.this.controls.y) {
                                                    ImageActivity.this.setVerticalScroll(ImageActivity.this.controls.y);
                                                }
                                                // A new refresh token resets the zoom and a new
                                                // revert token clears all annotations, except on the
                                                // first event after applyControls, which only
                                                // records the tokens.
                                                if (!ImageActivity.this.lastRefresh.equals(ImageActivity.this.controls.refresh)) {
                                                    if (!ImageActivity.this.initialSync) {
                                                        ImageActivity.this.resetZoom();
                                                    }
                                                    ImageActivity.this.lastRefresh = ImageActivity.this.controls.refresh;
                                                }
                                                if (!ImageActivity.this.lastRevert.equals(ImageActivity.this.controls.revert)) {
                                                    if (!ImageActivity.this.initialSync) {
                                                        ImageActivity.this.resetAll();
                                                    }
                                                    ImageActivity.this.lastRevert = ImageActivity.this.controls.revert;
                                                }
                                                // The hide flag toggles only the painted layer, not
                                                // the icons.
                                                if (ImageActivity.this.controls.hide) {
                                                    ImageActivity.this.hideAnnotation();
                                                } else {
                                                    ImageActivity.this.showAnnotation();
                                                }
                                                if (ImageActivity.this.initialSync) {
                                                    ImageActivity.this.initialSync = false;
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {
            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                return true;
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response errorResponse) {
                return false;
            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                return null;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
            }
        });
    }

    /**
     * Streams annotation geometry. A message whose data has no "id" is taken as a map of several
     * objects, and one with "id" as a single object; a null root is skipped. Each object is parsed
     * on the stream thread, then added to drawObjects and drawn on the UI thread in arrival order.
     */
    private void connectDrawObjects(String connectionString, String token) {
        // for server sent events
        OkSse oksse = new OkSse();
        Request request = FirebaseStreamRequest.buildStreamRequest(connectionString, token);

        GsonBuilder gsonBuilder = new GsonBuilder();
        final Gson gson = gsonBuilder.create();

        drawObjectsSse = oksse.newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                if (!event.equals("keep-alive")) {
                    try {
                        if (message != null && !message.equals("{\"path\":\"/\",\"data\":null}")) {
                            JSONObject objResponse = new JSONObject(message);
                            JSONObject objAnnotation = objResponse.getJSONObject("data");
                            Iterator<String> dataIterator = objAnnotation.keys();
                            // A child that is not a JSON object throws, which ends the loop for
                            // the remaining children of that message.
                            if (!objAnnotation.has("id")) {
                                while (dataIterator.hasNext()) {
                                    String key = dataIterator.next();
                                    JSONObject drawObjectJsonContainer = objAnnotation.getJSONObject(key);
                                    final DrawObject drawObject = gson.fromJson(drawObjectJsonContainer.toString(), DrawObject.class);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Objects are appended without checking ids, so an
                                            // object sent again appears twice in drawObjects.
                                            ImageActivity.this.drawObjects.add(drawObject);
                                            // The object is drawn at once, but the next redrawAll
                                            // keeps it only if drawObjectData lists its id.
                                            if (canvasReady) {
                                                if (drawObject.type.equals("line")) {
                                                    drawLineObject(drawObject);
                                                } else if (drawObject.type.equals("text")) {
                                                    drawText(drawObject);
                                                } else if (drawObject.type.equals("rectangle")) {
                                                    drawRectangle(drawObject);
                                                } else if (drawObject.type.equals("ellipse")) {
                                                    drawOval(drawObject);
                                                } else if (drawObject.type.equals("arrow")) {
                                                    drawArrow(drawObject);
                                                } else if  (drawObject.type.equals("leftArrow")) {
                                                    drawIcon(drawObject);
                                                } else if  (drawObject.type.equals("rightArrow")) {
                                                    drawIcon(drawObject);
                                                } else if  (drawObject.type.equals("warning")) {
                                                    drawIcon(drawObject);
                                                } else {
                                                    drawIcon(drawObject);
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                final DrawObject drawObject = gson.fromJson(objAnnotation.toString(), DrawObject.class);
                                if (drawObject != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ImageActivity.this.drawObjects.add(drawObject);
                                            if (canvasReady) {
                                                if (drawObject.type.equals("line")) {
                                                    drawLineObject(drawObject);
                                                } else if (drawObject.type.equals("text")) {
                                                    drawText(drawObject);
                                                } else if (drawObject.type.equals("rectangle")) {
                                                    drawRectangle(drawObject);
                                                } else if (drawObject.type.equals("ellipse")) {
                                                    drawOval(drawObject);
                                                } else if (drawObject.type.equals("arrow")) {
                                                    drawArrow(drawObject);
                                                } else {
                                                    drawIcon(drawObject);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {
            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                return true;
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response errorResponse) {
                return false;
            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                return null;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
            }
        });
    }

    /**
     * Streams the ordered list of existing annotations; each event replaces the whole list and
     * triggers a full redraw.
     */
    private void connectDrawObjectData(String connectionString, String token) {
        // for server sent events
        OkSse oksse = new OkSse();
        Request request = FirebaseStreamRequest.buildStreamRequest(connectionString, token);

        GsonBuilder gsonBuilder = new GsonBuilder();
        final Gson gson = gsonBuilder.create();

        drawDataSse = oksse.newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                if (!event.equals("keep-alive") && message != null) {
                    // The list is changed on the UI thread, where redrawAll reads it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!message.equals("{\"path\":\"/\",\"data\":null}")) {
                                    JSONObject objResponse = new JSONObject(message);
                                    // getJSONArray throws before the list is cleared, so data that
                                    // is not an array leaves the list as it was; redrawAll still
                                    // runs.
                                    JSONArray jsonArray = objResponse.getJSONArray("data");
                                    ImageActivity.this.drawObjectData.clear();
                                    // An empty array leaves the list empty. The more-than-one and
                                    // exactly-one branches fill it the same way.
                                    if (jsonArray.length() > 0) {
                                        int i;
                                        if (jsonArray.length() > 1) {
                                            for (i = 0; i < jsonArray.length(); i++) {
                                                JSONObject childJSONObject = jsonArray.getJSONObject(i);
                                                DrawObjectData drawObjectData = gson.fromJson(childJSONObject.toString(), DrawObjectData.class);
                                                ImageActivity.this.drawObjectData.add(drawObjectData);
                                            }
                                        } else if (jsonArray.length() == 1) {
                                            JSONObject childJSONObject = jsonArray.getJSONObject(0);
                                            DrawObjectData drawObjectData = gson.fromJson(childJSONObject.toString(), DrawObjectData.class);
                                            ImageActivity.this.drawObjectData.add(drawObjectData);
                                        }
                                    }
                                } else {
                                    ImageActivity.this.drawObjectData.clear();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            // The redraw runs even after a parse error, so the canvas always
                            // matches the current list.
                            if (canvasReady) {
                                redrawAll();
                            }
                        }
                    });
                }
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {
            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                return true;
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response errorResponse) {
                return false;
            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                return null;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
            }
        });
    }

    /**
     * Streams every user's pointer string keyed by user id. Each event replaces pointerColors and
     * may redraw the pointer layer.
     */
    public void connectPointers(String connectionString, String token) {
        // for server sent events
        OkSse oksse = new OkSse();
        Request request = FirebaseStreamRequest.buildStreamRequest(connectionString, token);

        pointersSse = oksse.newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                if (!message.equals("null")) {
                    // pointerColors is changed and drawn on the UI thread, which owns the pointer
                    // view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject objResponse = new JSONObject(message);
                                JSONObject objAnnotation = objResponse.getJSONObject("data");
                                Gson gson = new Gson();
                                Type type = new TypeToken<Map<String, String>>() {
                                }.getType();
                                // Parses data as a map from user id to pointer string; data that
                                // is not an object throws, and the event is skipped.
                                Map<String, String> myMap = gson.fromJson(String.valueOf(objAnnotation), type);
                                int colorCount = 0;
                                boolean globalColorFound = false;
                                pointerColors.clear();
                                Iterator iterator = myMap.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry mapElement = (Map.Entry) iterator.next();
                                    // Empty values are cleared pointers and are left out. This
                                    // user's own entry is never stored, because its pointer is
                                    // drawn on its own layer.
                                    if (!mapElement.getValue().toString().equals("")) {
                                        if (!mapElement.getKey().toString().equals(ImageActivity.userId)) {
                                            pointerColors.put(mapElement.getKey().toString(), mapElement.getValue().toString());
                                        } else {
                                            globalColorFound = true;
                                        }
                                    } else {
                                        if (mapElement.getKey().toString().equals(ImageActivity.userId)) {
                                            globalColorFound = true;
                                        }
                                    }
                                    colorCount++;
                                }
                                // Example: an event holding only this user's entry gives a count
                                // of 1 with the own entry found, so there is no redraw; the layer
                                // keeps its old drawing while pointerColors is already empty. Any
                                // other event redraws.
                                if (colorCount != 1 || !globalColorFound) {
                                    ImageActivity.this.redrawPointers();
                                }
                            } catch (org.json.JSONException ex) {
                                ex.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {
            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                return true;
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response errorResponse) {
                return true;
            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                return null;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
            }
        });
    }

    /**
     * Writes this user's pointer as one map entry, clamped to 0–100 on both axes, e.g. 104.2
     * becomes 100. The value reads <colour>!<x>!<y>!<user name>!disc, where x 50 prints as "50.0".
     * A clear sends an empty string, which connectPointers drops. The reply is not acted on.
     */
    public void sendPointer(float xpos, float ypos, boolean clear) {
        // when clear is true an empty value is sent and the pointer is not shown
        if (xpos > 100) {
            xpos = 100f;
        }
        if (xpos < 0) {
            xpos = 0f;
        }
        if (ypos > 100) {
            ypos = 100f;
        }
        if (ypos < 0) {
            ypos = 0f;
        }
        Map<String, String> myMap = new HashMap<>();
        if (!clear) {
            myMap.put(ImageActivity.userId, this.defaultColor+"!"+xpos+"!"+ypos+"!"+ImageActivity.userName+"!disc");
        } else {
            myMap.put(ImageActivity.userId, "");
        }
        // pointerCall keeps only the latest call; earlier calls still run.
        this.pointerCall = this.database.sendPointerAnnotation(this.firebasePath, this.token, myMap);
        this.pointerCall.enqueue(new Callback<PointerAnnotation>() {
            @Override
            public void onResponse(Call<PointerAnnotation> call, Response<PointerAnnotation> response) {
                if (response.body() == null) {
                    response.errorBody();
                }
            }

            @Override
            public void onFailure(Call<PointerAnnotation> call, Throwable t) {
            }
        });
    }

    /**
     * Draws this user's pointer at touch coordinates in pixels, not percentages, after wiping the
     * layer so only one dot shows. The dot radius is 2.5 % of the canvas width, e.g. 24 px on 960
     * px, and its colour is defaultColor at alpha 0xCC.
     */
    public void drawPointer(float x, float y, String color) {
        if (this.pointerSelfView != null) {
            if (ImageActivity.pointerSelfCanvas != null) {
                int canvasWidth, canvasHeight;
                pointerSelfCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvasWidth = ImageActivity.pointerSelfCanvas.getWidth();
                canvasHeight = ImageActivity.pointerSelfCanvas.getHeight();
                float strokeSize, radius;
                strokeSize = 0.025f * canvasWidth;
                radius = strokeSize;
                this.pointerSelfPaint.setColor(Color.parseColor("#CC" + defaultColor));
                ImageActivity.pointerSelfCanvas.drawCircle(x, y, radius, this.pointerSelfPaint);
                this.textPaint.setColor(Color.parseColor("#CC" + defaultColor));
                // The name sits at the bottom right. A text-size multiplier of 0 puts its baseline
                // labelPadding above the bottom edge, one row below the stack that redrawPointers
                // draws for other users.
                ImageActivity.pointerSelfCanvas.drawText(ImageActivity.userName, canvasWidth - this.textPaint.measureText(userName) - this.labelPadding, canvasHeight - (this.textPaint.getTextSize() * 0) - labelPadding, this.textPaint);
                this.pointerSelfView.invalidate();
            }
        }
    }

    /**
     * Redraws every other user's pointer from pointerColors. Each value is split on '!' into a
     * colour, an x percent, a y percent and an optional name; further fields are not read.
     * Positions scale with the canvas, e.g. 50 and 25 on 960 × 720 give (480, 180).
     */
    public void redrawPointers() {
        if (ImageActivity.pointerCanvas != null && this.pointerFrameView != null) {
            int canvasWidth, canvasHeight;
            ImageActivity.pointerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (this.pointerPaint != null) {
                float strokeSize, radius;
                // Values have the form color!x!y[!name...], coordinates in percent
                Iterator iterator = this.pointerColors.entrySet().iterator();
                // Names stack upward from the bottom right, one text height per label, starting
                // one row above this user's own label. HashMap order is not defined, so the
                // stacking order can change between redraws.
                int labelStackCount = 1;
                canvasWidth = ImageActivity.pointerCanvas.getWidth();
                canvasHeight = ImageActivity.pointerCanvas.getHeight();
                while (iterator.hasNext()) {
                    // The try is per entry: an entry with fewer than three fields, or with a bad
                    // number or colour, is skipped on its own, and the others are still drawn.
                    try {
                        Map.Entry mapElement = (Map.Entry) iterator.next();
                        String[] colorCoordinates = mapElement.getValue().toString().split("!");
                        if (colorCoordinates[0] == null) {
                            colorCoordinates[0] = this.defaultColor;
                        }
                        int pointerColor = Color.parseColor("#CC" + colorCoordinates[0]);
                        this.pointerPaint.setColor(pointerColor);
                        strokeSize = 0.025f * canvasWidth;
                        radius = strokeSize;
                        ImageActivity.pointerCanvas.drawCircle(Float.valueOf(colorCoordinates[1])  * canvasWidth / 100, Float.valueOf(colorCoordinates[2])  * canvasHeight / 100, radius, this.pointerPaint);
                        if (colorCoordinates.length>3) {
                            this.textPaint.setColor(pointerColor);
                            ImageActivity.pointerCanvas.drawText(colorCoordinates[3], canvasWidth - this.textPaint.measureText(colorCoordinates[3]) - this.labelPadding, canvasHeight - (this.textPaint.getTextSize() * labelStackCount) - labelPadding, this.textPaint);
                            labelStackCount++;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // connectPointers calls this on the UI thread; the view is invalidated once more
                // after this pass.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pointerFrameView.invalidate();
                    }
                });
            }
            this.pointerFrameView.invalidate();
        }
    }

    /**
     * The shared muted flag is flipped even without a publisher, which then starts with it. The
     * icon reads the flag.
     */
    public void toggleMicrophone(View view) {
        ChatRoomActivity.publisherMuted = !ChatRoomActivity.publisherMuted;
        // ChatRoomActivity.session must be set, or this line throws a NullPointerException.
        if (ChatRoomActivity.session.getPublisher() != null) {
            ChatRoomActivity.session.getPublisher().setPublishAudio(!ChatRoomActivity.session.getPublisher().getPublishAudio());
        }
        muteButton.setImageResource(ChatRoomActivity.publisherMuted ? R.drawable.ic_mic_silent_24px : R.drawable.ic_mic_black_24dp);
        muteButton.setColorFilter(Color.BLACK);
    }

    /**
     * Turning pointer mode on enables only pointerSelfView and outlines it in this user's colour.
     * Turning it off disables every layer and the widget frame again and makes the outline
     * transparent.
     */
    public void togglePointerAnnotation(View view) {
        this.resetHideTimer();
        this.pointerMode = !this.pointerMode;
        if (pointerMode) {
            this.pointerSelfView.setEnabled(true);
            this.pointerBorder.getPaint().setColor(Color.parseColor("#CC" + defaultColor));
            this.pointerSelfView.setBackground(pointerBorder);
        } else {
            this.imageView.setEnabled(false);
            this.annotationView.setEnabled(false);
            this.pointerFrameView.setEnabled(false);
            this.pointerSelfView.setEnabled(false);
            this.widgetFrame.setEnabled(false);
            this.pointerBorder.getPaint().setColor(Color.TRANSPARENT);
            this.pointerSelfView.setBackground(pointerBorder);
        }
    }

}
