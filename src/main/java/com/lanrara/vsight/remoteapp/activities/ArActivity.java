/*
 * Runs an AR screen where the local user draws lines and places arrows on detected surfaces, and
 * keeps those shapes in step with a realtime database and a server-sent event stream. Local
 * touches and taps build ArLine records in activeLines, keyed by a random line id. They post those
 * records through the RTDatabase service and draw LineStroke nodes in the Sceneform scene. Stream
 * messages add, extend, undo, restore or clear shapes, and the undo, redo and clear buttons post
 * to the server, so the local maps change when the stream reports the change. Each rendered frame
 * is also copied into a bitmap and pushed to the video capturer that the call's publisher streams.
 */
package com.lanrara.vsight.remoteapp.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.assets.RenderableSource;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Color;
import com.google.ar.sceneform.rendering.MaterialFactory;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.ar.sceneform.ux.TransformableNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanrara.vsight.capture.BitmapVideoCapturer;
import com.lanrara.vsight.remoteapp.classes.ApiUrlBuilder;
import com.lanrara.vsight.remoteapp.classes.ChatSession;
import com.lanrara.vsight.remoteapp.classes.CloudFunctions.ApiFactory;
import com.lanrara.vsight.remoteapp.classes.FileDownloadTask;
import com.lanrara.vsight.remoteapp.classes.SessionInfo;
import com.lanrara.vsight.remoteapp.model.ArDrawModel;
import com.lanrara.vsight.remoteapp.model.ArLine;
import com.lanrara.vsight.remoteapp.model.ArStatus;
import com.lanrara.vsight.remoteapp.model.AsyncResponse;
import com.lanrara.vsight.remoteapp.model.Coordinates;
import com.lanrara.vsight.remoteapp.model.LineInfo;
import com.lanrara.vsight.remoteapp.model.ObjectResponse;
import com.lanrara.vsight.update.drawing.LineStroke;
import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;
import com.opentok.android.Publisher;
import com.vsight.mobildoctor.R;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.CompletionException;

import org.json.JSONObject;

/**
 * Holds the AR view, the drawing controls and the line state, and receives scene frames, raw
 * touches and download results through the three interfaces it implements.
 */
@TargetApi(24)
public class ArActivity extends FragmentActivity
        implements Scene.OnUpdateListener, Scene.OnPeekTouchListener, AsyncResponse {

    /**
     * Filled by onUpdate with copied frames and handed to the publisher in setupPublisher, so it
     * must be created before setupPublisher runs.
     */
    public static BitmapVideoCapturer videoCapturer;
    /**
     * Newest frame bitmap; onUpdate replaces it every frame, so code that needs one frame keeps
     * its own reference.
     */
    public static Bitmap currentFrame;
    /**
     * Used by downloadObjectFile to start downloads without holding the activity.
     */
    public static Context appContext;
   /**
    * Set in onCreate and read by finishActivity and by the failure path of processFinish.
    */
   public static Activity currentActivity;
    ImageView weightPickerIcon;
    static float rotationOffset = 0f;

    static {
        Pose.makeRotation(0, (float) Math.sin(rotationOffset / 2), 0, (float) Math.cos(rotationOffset / 2));
    }

    /**
     * Stream of visible-shape events for this device; onStop closes it when the user did not leave
     * by the home key, and onDestroy closes it as well.
     */
    private static ServerSentEvent sseConnection;
    /**
     * Ids of remote lines that have had their first point land on a surface in attachLineAt.
     */
    HashMap<String, Boolean> firstHitMap;
    /**
     * Per remote line, whether its hit flag has been posted yet; attachLineAt posts it once and
     * then sets it true.
     */
    HashMap<String, Boolean> hitRecorded;
    /**
     * Shapes now shown, by line id; every drawing, undo and restore path looks lines up here.
     */
    HashMap<String, ArLine> activeLines;
    /**
     * Undone shapes whose strokes are hidden, not removed, so restoreLine can show them again.
     */
    HashMap<String, ArLine> undoneLines;
    /**
     * Ids in drawing order; the last entry is the one the undo button removes.
     */
    ArrayList<String> drawnLineIds;
    /**
     * Undone ids in order; the redo button takes the last one, and any new shape empties the list.
     */
    ArrayList<String> redoLineIds;
    private ImageButton muteButton;
    /**
     * Set by onUserLeaveHint and cleared by onResume; onStop reads it to decide whether to report
     * the screen closed.
     */
    public static boolean leftApp = false;
    public static boolean sessionActive = false;
    /** Set by the call screen when it closes AR on the remote side's request. */
    public static boolean arcoreMode = false;
    /**
     * Screen size in pixels, used to turn the fractional coordinates of remote shapes into
     * hit-test points.
     */
    public int screenHeight;
    public int screenWidth;
    /**
     * Hex colour given to each new shape; parsed by toSceneformColor for materials and by
     * tintIcons for the icons.
     */
    public String currentColor = "#dc3545"; // default red
    /**
     * One of "thin", "normal" or "thick", copied into each new shape.
     */
    public String currentWeight = "normal"; // default weight
    public String currentArrowType = "arrow-down"; // default down
    /**
     * Raw model resource for the next local arrow; set by the arrow picker and first set in
     * onCreate.
     */
    public int arrowResId;
    /**
     * When true, plane taps load the custom model instead of an arrow.
     */
    public boolean customObjectMode = false;
    /**
     * Id of the shape the local user is making; it is kept across one touch and replaced after a
     * shape is finished.
     */
    public String currentLineId = "";
    LinearLayout colorPanel;
    LinearLayout weightPanel;
    LinearLayout arrowPanel;
    LinearLayout controlsPanel;
    ImageView colorPickerIcon;
    ImageView arrowPickerIcon;
    ImageView drawingModeIcon;
    /**
     * True: touches draw lines through onPeekTouch. False: plane taps place arrows through
     * placeArrow.
     */
    boolean drawingMode = true;
    private ArFragment arFragment;
    private AnchorNode anchorNode;
    private Anchor lastAnchor = null;

    /**
     * Logs a failed material build and shows a centred toast; the material callbacks call it and
     * then rethrow the error.
     */
    private void showMaterialError(Throwable throwable) {
        Log.e("ArCore", "Unable to create material", throwable);
        Toast tt = Toast.makeText(ArActivity.this, "Unable to create material", Toast.LENGTH_LONG);
        tt.setGravity(Gravity.CENTER, 0, 0);
        tt.show();
    }

    /**
     * Converts a hex colour string to an opaque Sceneform Color. For example, "#80ff0000" parses
     * to alpha 0x80 and red 255, and Color.rgb rebuilds it as 0xFFFF0000, so the shape is drawn
     * fully opaque.
     */
    public static Color toSceneformColor(String color) {
        //Color.parseColor exists on Android
        int androidColor;
        try {
            androidColor = android.graphics.Color.parseColor(color);
        } catch (java.lang.NumberFormatException e) {
            androidColor = android.graphics.Color.parseColor("#dc3545");
        }
        //Strip the alpha value from the color
        return new Color(android.graphics.Color.rgb(
                android.graphics.Color.red(androidColor),
                android.graphics.Color.green(androidColor),
                android.graphics.Color.blue(androidColor)));
    }

    /**
     * Opens the server-sent event stream for this device's visible AR shapes and applies each
     * message to the local maps and the scene.
     */
    private void startSseListener() {
        // The path joins the account, room, session and device ids from SessionInfo, and the
        // request carries the session token.
        String sseUrl = "accounts/" + SessionInfo.getInstance().getAccountId() + "/sessions/" + SessionInfo.getInstance().getCurrentRoom().getRoomId() + "/" + SessionInfo.getInstance().getCurrentRoom().getSessionId() + "/ar_plus/" + SessionInfo.getInstance().getDeviceId() + "/arrays/visible";
        String authToken = SessionInfo.getInstance().getToken();
        Request sseRequest = ApiUrlBuilder.buildRequest(sseUrl, authToken);
        OkSse ok = new OkSse();
        sseConnection = ok.newServerSentEvent(sseRequest, new ServerSentEvent.Listener() {

            // One Gson instance decodes every record of this stream into ArDrawModel or
            // Coordinates.
            final Gson gson = new GsonBuilder().create();

            @Override
            public void onOpen(ServerSentEvent serverSentEvent, okhttp3.Response response) {

            }

            // Runs off the UI thread; it only filters messages and posts the real work to the UI
            // thread.
            @Override
            public void onMessage(ServerSentEvent serverSentEvent, String id, String event, String message) {

                // Messages are taken once the AR view shows its first frame.
                if (!event.equals("keep-alive") && message != null
                        && arFragment != null
                        && arFragment.getArSceneView() != null
                        && arFragment.getArSceneView().getArFrame() != null) {
                    // The lines and their lists are read and changed on the UI thread alone, which
                    // also draws and undoes them.
                    runOnUiThread(new Runnable() {
                        // Because this runnable runs on the UI thread, each nested runOnUiThread
                        // below runs its action at once, in loop order, instead of queueing it.
                        public void run() {
                            try {
                                String lineId = "";
                                // Messages with an add_time field carry whole shape records; the
                                // others carry either single points (coordinates) or removals.
                                if (message.contains("add_time")) {
                                    JSONObject jsonObjectP = new JSONObject(message);
                                    Object path = jsonObjectP.get("path");
                                    ArDrawModel arData;
                                    if (!path.toString().equals("/")) {

                                        JSONObject jsonObject = new JSONObject(message);
                                        Object objectData = jsonObject.get("data");

                                        arData = gson.fromJson(objectData.toString(), ArDrawModel.class);
                                        // The id is the path without its slash, so the path
                                        // "/k3J9x" gives "k3J9x".
                                        final String addedLineId = path.toString().substring(1);
                                        // A record that comes back for an id in the redo list is
                                        // the echo of redoLine, so the hidden stroke is shown
                                        // again instead of being rebuilt.
                                        if (redoLineIds.contains(addedLineId)) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {

                                                    restoreLine(addedLineId);
                                                }
                                            });
                                        }


                                    } else {
                                        // A put at the root carries the full set of visible ids as
                                        // keys, so it is compared with activeLines in both
                                        // directions.
                                        if (event.equals("put")) {
                                            JSONObject jsonObject = new JSONObject(message);
                                            JSONObject jsonObjectPassed = jsonObject.getJSONObject("data");
                                            Iterator<String> keys = jsonObjectPassed.keys();
                                            ArrayList<String> activeLineIds = new ArrayList<>();
                                            boolean measureLines = true;
                                            while (keys.hasNext()) {

                                                String keyValue = keys.next();
                                                activeLineIds.add(keyValue);

                                            }


                                            // The loop walks a copy of the key set because
                                            // undoLine removes entries from activeLines inside the
                                            // loop; walking the live set would throw a
                                            // ConcurrentModificationException.
                                            for (String activeLineId : new ArrayList<>(activeLines.keySet())) {
                                                if (!activeLineIds.contains(activeLineId)) {

                                                    runOnUiThread(new Runnable() {
                                                        public void run() {

                                                            undoLine(activeLineId);

                                                        }
                                                    });

                                                    // If this message undid any line, the restore pass
                                                    // below is skipped.
                                                    measureLines = false;
                                                }
                                            }

                                            // Example: with active {a, b} and listed {b, c}, a is
                                            // undone and c is not restored. With active {a} and
                                            // listed {a, c}, restoreLine runs for c, and it acts
                                            // only if c is in undoneLines.
                                            if (measureLines) {
                                                for (String activeLineId : activeLineIds) {

                                                    if (!activeLines.containsKey(activeLineId)) {
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {

                                                                restoreLine(activeLineId);

                                                            }
                                                        });

                                                    }
                                                }
                                            }
                                            return;
                                        } else {
                                            // Other root events carry a map of new records keyed
                                            // by their ids; each is stored locally before its
                                            // shape is built.
                                            JSONObject jsonObject = new JSONObject(message);
                                            JSONObject lineArMaps = jsonObject.getJSONObject("data");

                                            Iterator<String> lineKeys = lineArMaps.keys();
                                            while (lineKeys.hasNext()) {
                                                String keyValue = lineKeys.next();
                                                JSONObject arDataJson = lineArMaps.getJSONObject(keyValue);
                                                final ArDrawModel drawModel = gson.fromJson(arDataJson.toString(), ArDrawModel.class);

                                                // Colours arrive without the leading #, which is
                                                // added so the value parses in toSceneformColor like
                                                // the local colours.
                                                String color = "#" + drawModel.getColor();
                                                String weight = drawModel.getWeight();
                                                Coordinates coordinates = drawModel.getCoordinates();
                                                float left = coordinates.getLeft();
                                                float top = coordinates.getTop();

                                                // Each record's id is its own key in the data
                                                // object.
                                                ArLine newArLine = new ArLine();

                                                Coordinates newCoordinates = new Coordinates();
                                                newCoordinates.setLeft(left);
                                                newCoordinates.setTop(top);
                                                newArLine.setCoordinates(newCoordinates);
                                                newArLine.setColor(color);
                                                newArLine.setWeight(weight);
                                                newArLine.setAdd_time(drawModel.getAdd_time());
                                                // The record goes into activeLines before drawing
                                                // because attachLineAt, placeObject and
                                                // placeDownloadedObject read its colour, weight and
                                                // coordinates from there.
                                                activeLines.put(keyValue, newArLine);
                                                drawnLineIds.add(keyValue);
                                                runOnUiThread(new Runnable() {
                                                    public void run() {

                                                        String arType = drawModel.getType();
                                                        String subArType = drawModel.getType2();

                                                        // Records of any other type are stored but not
                                                        // drawn.
                                                        switch (arType) {
                                                            case "custom":
                                                                placeDownloadedObject(subArType, keyValue);
                                                                break;
                                                            case "arrow":
                                                                placeObject(subArType, left, top, keyValue);
                                                                break;
                                                            case "line":
                                                                attachLineAt(left, top, keyValue);
                                                                break;
                                                        }


                                                    }
                                                });

                                            }
                                        }


                                    }

                                } else {

                                    // A coordinate message adds one point to an existing line; its
                                    // data decodes into a pair of screen fractions.
                                    if (message.contains("coordinates")) {

                                        JSONObject jsonObject = new JSONObject(message);
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        final Coordinates coordinates = gson.fromJson(data.toString(), Coordinates.class);

                                        // The line id is the first path segment between slashes
                                        for (int i = 0; i < message.length(); i++) {

                                            // The id runs from the first slash to the next one, so
                                            // a message starting {"path":"/k3J9x/ gives "k3J9x".
                                            if (message.charAt(i) == '/') {
                                                String centerWord = "";
                                                for (int j = i + 1; message.charAt(j) != '/'; j++) {
                                                    centerWord = centerWord + message.charAt(j);
                                                }
                                                lineId = centerWord;
                                                break;
                                            }

                                        }

                                        // Points for the line this device is drawing now are
                                        // ignored; only other lines get points here.
                                        if (!lineId.equals(currentLineId)) {
                                            final String finalLineId = lineId;
                                            runOnUiThread(new Runnable() {
                                                public void run() {

                                                    // Only ids already in activeLines get points, so a
                                                    // point that arrives before its record is dropped.
                                                    if (activeLines.get(finalLineId) != null) {
                                                        attachLineAt(coordinates.getLeft(), coordinates.getTop(), finalLineId);
                                                    }

                                                }
                                            });
                                        }


                                    } else {
                                        // Undo of a single line, or clear of all lines when no id
                                        // is given
                                        runOnUiThread(new Runnable() {
                                            public void run() {

                                                String finalIdUndo = "";
                                                for (int i = 0; i < message.length(); i++) {

                                                    if (message.charAt(i) == '/') {
                                                        String centerWord = "";
                                                        // The id runs from the first slash to the next
                                                        // quote: {"path":"/k3J9x","data":null} gives
                                                        // "k3J9x", while a root path "/" gives an empty id
                                                        // and clears every line.
                                                        for (int j = i + 1; message.charAt(j) != '"'; j++) {
                                                            centerWord = centerWord + message.charAt(j);

                                                        }
                                                        finalIdUndo = centerWord;
                                                        break;
                                                    }

                                                }

                                                if (finalIdUndo.length() != 0) {
                                                    undoLine(finalIdUndo);
                                                } else {
                                                    clearAllLines();
                                                }
                                            }
                                        });

                                        return;
                                    }

                                }
                            } catch (Exception e) {
                                // A message that fails to parse is printed and skipped, and later
                                // messages are still handled.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }


            @Override
            public void onComment(ServerSentEvent serverSentEvent, String comment) {

            }

            @Override
            public boolean onRetryTime(ServerSentEvent serverSentEvent, long milliseconds) {

                return true;
            }

            @Override
            public boolean onRetryError(ServerSentEvent serverSentEvent, Throwable throwable, okhttp3.Response response) {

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
     * Closes the AR screen from other classes through currentActivity; any exception, for example
     * when no screen has been created, is printed instead of thrown.
     */
    public static void finishActivity() {

        try {

            currentActivity.finish();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds an id of 15 to 24 characters: nextInt(10) + 15 sets the length, and nextInt(74) + 48
     * picks character codes 48 to 121.
     */
    public static String generateRandomId() {

        Random rand = new Random();


        StringBuilder randomId = new StringBuilder();

        int length = rand.nextInt(10) + 15;
        for (int i = 0; i < length; i++) {
            int index = rand.nextInt(74) + 48;
            // Shift characters between digits and letters into the letter ranges
            if ((index > 57 && index < 65) || (index > 90 && index < 97)) {
                // Example: code 60 becomes 69 ('E') and 93 becomes 102 ('f'), so the id holds only
                // digits, A to Z, and a to y.
                index += 9;
            }
            randomId.append((char) index);
        }

        return randomId.toString();

    }

    /**
     * Wires the colour icon and the six colour circles. The panel opens only while the main
     * controls panel is shown, and each circle sets currentColor, returns to the controls panel
     * and retints the icons. It runs last in setupControls because tintIcons needs the weight,
     * drawing-mode and arrow icons found before it.
     */
    private void setupColorPicker() {

        colorPickerIcon = findViewById(R.id.colorPickerIcon);
        // The icons start in the default red, matching the first value of currentColor.
        tintIcons("#dc3545");
        colorPanel.setVisibility(View.GONE);
        colorPickerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsPanel.getVisibility() == View.VISIBLE) {
                    controlsPanel.setVisibility(View.GONE);
                    colorPanel.setVisibility(View.VISIBLE);

                }

            }
        });


        ImageView redColor = findViewById(R.id.redCircle);
        redColor.setOnClickListener(v -> {

            currentColor = "#dc3545";
            controlsPanel.setVisibility(View.VISIBLE);
            colorPanel.setVisibility(View.GONE);

            tintIcons("#dc3545");

        });

        ImageView greenColor = findViewById(R.id.greenCircle);
        greenColor.setOnClickListener(v -> {

            currentColor = "#28a745";
            controlsPanel.setVisibility(View.VISIBLE);
            colorPanel.setVisibility(View.GONE);
            tintIcons("#28a745");

        });

        ImageView blueColor = findViewById(R.id.blueCircle);
        blueColor.setOnClickListener(v -> {

            currentColor = "#17a2b8";
            controlsPanel.setVisibility(View.VISIBLE);
            colorPanel.setVisibility(View.GONE);
            tintIcons("#17a2b8");

        });

        ImageView orangeColor = findViewById(R.id.orangeCircle);
        orangeColor.setOnClickListener(v -> {

            currentColor = "#ff9800";
            controlsPanel.setVisibility(View.VISIBLE);
            colorPanel.setVisibility(View.GONE);
            tintIcons("#ff9800");

        });

        ImageView purpleColor = findViewById(R.id.purpleCircle);
        purpleColor.setOnClickListener(v -> {

            currentColor = "#dc35f5";
            controlsPanel.setVisibility(View.VISIBLE);
            colorPanel.setVisibility(View.GONE);
            tintIcons("#dc35f5");

        });

        ImageView whiteColor = findViewById(R.id.whiteCircle);
        whiteColor.setOnClickListener(v -> {

            currentColor = "#ffffff";
            controlsPanel.setVisibility(View.VISIBLE);
            colorPanel.setVisibility(View.GONE);
            tintIcons("#ffffff");

        });
    }

    /**
     * Wires the weight panel the same way as the colour panel; the chosen weight applies to shapes
     * made after the choice.
     */
    private void setupWeightPicker() {

        weightPickerIcon = findViewById(R.id.weightPickerIcon);
        weightPanel.setVisibility(View.GONE);
        weightPickerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsPanel.getVisibility() == View.VISIBLE) {
                    controlsPanel.setVisibility(View.GONE);
                    weightPanel.setVisibility(View.VISIBLE);

                }

            }
        });


        TextView thinWeight = findViewById(R.id.thin);
        thinWeight.setOnClickListener(v -> {

            currentWeight = "thin";
            controlsPanel.setVisibility(View.VISIBLE);
            weightPanel.setVisibility(View.GONE);

        });

        TextView normalWeight = findViewById(R.id.normal);
        normalWeight.setOnClickListener(v -> {

            currentWeight = "normal";
            controlsPanel.setVisibility(View.VISIBLE);
            weightPanel.setVisibility(View.GONE);

        });

        TextView thickWeight = findViewById(R.id.thick);
        thickWeight.setOnClickListener(v -> {

            currentWeight = "thick";
            controlsPanel.setVisibility(View.VISIBLE);
            weightPanel.setVisibility(View.GONE);

        });


    }

    /**
     * Replaces the call's publisher with one whose video comes from videoCapturer, so the other
     * side sees the AR view. The old publisher is destroyed first, and audio follows the shared
     * mute flag. The new publisher is stored in ChatSession before the session publishes the one
     * getPublisher returns.
     */
    private void setupPublisher() {

        ChatRoomActivity.session.getPublisher().destroy();

        Publisher publisher = new Publisher.Builder(this).name("publisher").capturer(videoCapturer).build();
        publisher.setPublishAudio(!ChatRoomActivity.publisherMuted);

        ChatSession.publisher = publisher;
        ChatRoomActivity.session.publish(ChatRoomActivity.session.getPublisher());

    }

    /**
     * Place a model at the point where the user has tapped
     *
     * @param hitResult the hit result that should contain the anchor point
     */
    public void placeCustomModel(HitResult hitResult, Plane plane, MotionEvent tap) {

        // Loads a glTF 2.0 model from a fixed file path and anchors it at the tapped plane point.
        String path = "/sdcard/model/custom.gltf";
        Uri uri = Uri.fromFile(new File(path));
        Log.i("CUSTOM OBJECT", "uri: " + uri.toString());
        Anchor anchor = hitResult.createAnchor();
        AnchorNode anchorNode = new AnchorNode(anchor);
        anchorNode.setParent(arFragment.getArSceneView().getScene());

        // The registry id lets Sceneform share one loaded renderable between builds that use the
        // same id.
        ModelRenderable.builder().
                setSource(this,
                        RenderableSource
                                .builder()
                                .setSource(this,
                                        Uri.parse(path),
                                        RenderableSource.SourceType.GLTF2)

                                .setScale(1.0f)

                                .setRecenterMode(RenderableSource.RecenterMode.ROOT)
                                .build())
                .setRegistryId("https://storage.example/model/custom.gltf")
                .build()
                .thenAccept(renderable -> {
                    Toast.makeText(ArActivity.this, "Model loaded", Toast.LENGTH_LONG).show();
                    // A TransformableNode lets the user move, rotate and scale the model, and
                    // select() makes it the node that receives those gestures.
                    TransformableNode node = new TransformableNode(arFragment.getTransformationSystem());
                    node.setParent(anchorNode);
                    node.setRenderable(renderable);
                    node.select();
                })
                .exceptionally(
                        throwable -> {
                            Toast toast =
                                    Toast.makeText(ArActivity.this, "Unable to load renderable " + "https://storage.example/model/custom.gltf", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return null;
                        });
    }

    /**
     * Place a model at the point where the user has tapped
     *
     * @param hitResult the hit result that should contain the anchor point
     */
    public void placeArrow(HitResult hitResult, Plane plane, MotionEvent tap) {


        // In drawing mode, taps are left to onPeekTouch, so arrows are placed only outside it.
        if (drawingMode) {
            return;
        } else {
            Anchor anchor = hitResult.createAnchor();
            AnchorNode anchorNode = new AnchorNode(anchor);
            anchorNode.setParent(arFragment.getArSceneView().getScene());
            // Left and right arrows have their own models for vertical planes. The swap is made
            // for this arrow only, so later arrows on other planes keep the picked model.
            int modelResId = arrowResId;
            if(plane.getType().equals(Plane.Type.VERTICAL)){
                if(arrowResId==R.raw.arrowright){
                    modelResId=R.raw.arrowrightvertical;
                }else if(arrowResId==R.raw.arrowleft){
                    modelResId=R.raw.arrowleftvertical;
                }
            }
            final int arrowModelResId = modelResId;
            // The record takes the picker state at tap time, before the async loads, so later
            // picker changes do not alter this arrow.
            ArLine newArLine = new ArLine();
            newArLine.setColor(currentColor);
            newArLine.setWeight(currentWeight);
            newArLine.setType("arrow");
            newArLine.setType2(currentArrowType);
            // The arrow is stored under currentLineId before saving. The completed save in
            // saveLine then gives the next shape a new id at once.
            activeLines.put(currentLineId, newArLine);
            drawnLineIds.add(currentLineId);
            saveLine(true);
            // A new shape drops the redo history: each redo id is read back with isUndo set, then
            // both redo collections are emptied.
            for (String redoLineId : redoLineIds) {

                syncLineHit(redoLineId, true);
            }
            redoLineIds.clear();
            undoneLines.clear();


            // The material and the model load asynchronously. The stroke goes onto the newArLine
            // captured here, which stays correct even though saveLine has already moved
            // currentLineId on.
            MaterialFactory.makeOpaqueWithColor(this, toSceneformColor(currentColor)).
                    thenAccept(
                            material -> {
                                ModelRenderable.builder()
                                        .setSource(this, arrowModelResId)
                                        .build()
                                        .thenAccept(
                                                renderable -> {
                                                    LineStroke stroke = new LineStroke(anchorNode, renderable, arFragment, currentWeight, material);


                                                    newArLine.setStroke(stroke);


                                                })
                                        .exceptionally(
                                                throwable -> {
                                                    Toast toast =
                                                            Toast.makeText(ArActivity.this, "Unable to load andy renderable", Toast.LENGTH_LONG);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                    return null;
                                                });
                            }).exceptionally(
                            throwable -> {
                                showMaterialError(throwable);
                                // Rethrowing leaves the chain completed with the error after the
                                // toast has been shown.
                                throw new CompletionException(throwable);
                            });

        }
    }

    /**
     * Reports status "close" with available true for this device. The reply is not used, a failed
     * call prints its stack trace, and the screen itself stays open here.
     */
    public void closeAR(View view) {
        ArStatus newStatus = new ArStatus();
        newStatus.setAvailable(true);
        newStatus.setStatus("close");
        String token = SessionInfo.getInstance().getToken();
        ApiFactory.createService("RTDatabase").updateArStatus(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), SessionInfo.getInstance().getDeviceId(), token, newStatus).enqueue(new Callback<ArStatus>() {
            @Override
            public void onResponse(Call<ArStatus> call, Response<ArStatus> response) {
                if (response.body() != null) {

                    ArStatus newStatus = response.body();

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

    /*
     * Draw Button Clicked
     */
    public void drawButton(View view) {

        // customObjectMode is not reset anywhere in this class, so after this call, plane taps
        // load the custom model for the rest of the screen's life.
        customObjectMode = true;

    }


    /**
     * Reverses undoLine: moves the line from undoneLines back to activeLines, shows its hidden
     * stroke and appends its id to drawnLineIds, so it becomes the next undo target. Ids not in
     * undoneLines are ignored, so repeated restore messages do nothing.
     */
    public void restoreLine(String lineId) {

        try {
            if (undoneLines.get(lineId) != null) {
                activeLines.put(lineId, undoneLines.get(lineId));
                activeLines.get(lineId).getStroke().show();
                undoneLines.remove(lineId);
                drawnLineIds.add(lineId);
                redoLineIds.remove(lineId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finds the ArFragment, registers this activity for frame updates and raw touches, and routes
     * plane taps to either the custom model or an arrow.
     */
    public void setupArFragment() {

        arFragment = (ArFragment) getSupportFragmentManager().findFragmentById(R.id.ux_fragment);
        arFragment.getArSceneView().getPlaneRenderer().setEnabled(true);
        arFragment.getArSceneView().getScene().addOnUpdateListener(this);
        arFragment.getArSceneView().getScene().addOnPeekTouchListener(this);
        arFragment.getArSceneView().getPlaneRenderer().setShadowReceiver(false);

        arFragment.setOnTapArPlaneListener(
                (HitResult hitResult, Plane plane, MotionEvent motionEvent) -> {
                    if (customObjectMode) {

                        placeCustomModel(hitResult, plane, motionEvent);
                    } else {

                        placeArrow(hitResult, plane, motionEvent);
                    }
                });
        // The stream opens before onCreate creates the line maps. This works because every message
        // is handled in a runnable on the UI thread, which cannot run until onCreate returns.
        startSseListener();
        // 4000 ms after setup, the camera is set to autofocus and to update with the latest image;
        // any failure is printed and the earlier configuration stays.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                try {
                    Config resume = arFragment.getArSceneView().getSession().getConfig();
                    resume.setFocusMode(Config.FocusMode.AUTO);
                    resume.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                    arFragment.getArSceneView().getSession().configure(resume);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }, 4000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the capturer exists before setupPublisher uses it, updateStatus
        // reports "opened" and reads the screen size, and the maps and first line id are ready
        // before setupControls wires the buttons that use them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ar);
        appContext = getApplicationContext();
        currentActivity = this;
        sessionActive = false;
        videoCapturer = new BitmapVideoCapturer(this);

        setupArFragment();
        setupPublisher();

        updateStatus("opened");

        Display d = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        d.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        firstHitMap = new HashMap<>();
        hitRecorded = new HashMap<>();
        activeLines = new HashMap<>();
        undoneLines = new HashMap<>();
        drawnLineIds = new ArrayList<>();
        redoLineIds = new ArrayList<>();
        currentLineId = generateRandomId();
        arrowResId = R.raw.arrowdown;
        setupControls();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stream is also closed when the screen goes while the user was away.
        sseConnection.close();
    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    /**
     * Draws local lines from raw touches in drawing mode, and is skipped while LineStroke reports
     * a transform in progress. A touch counts only when the frame's hit test finds a surface. Down
     * creates and posts an unfinished record, move posts the hit flag, and up marks the line done
     * and takes a new id.
     */
    @Override
    public void onPeekTouch(HitTestResult hit, MotionEvent tap) {
        if (drawingMode) {
            if (!LineStroke.isTransforming()) {
                try {

                    if (arFragment.getArSceneView().getArFrame().hitTest(tap).size() > 0) {

                        if (tap.getAction() == MotionEvent.ACTION_DOWN) {
                            ArLine newArLine = new ArLine();
                            newArLine.setColor(currentColor);
                            newArLine.setWeight(currentWeight);
                            newArLine.setType("line");
                            // The record is keyed by currentLineId, which stays the same until the
                            // touch is lifted, so all move events of one touch reach this line.
                            activeLines.put(currentLineId, newArLine);
                            drawnLineIds.add(currentLineId);
                            // Saved as not completed, so currentLineId is not renewed until the up
                            // event.
                            saveLine(false);
                            for (String redoLineId : redoLineIds) {

                                syncLineHit(redoLineId, true);
                            }
                            redoLineIds.clear();
                            undoneLines.clear();

                        } else if (tap.getAction() == MotionEvent.ACTION_UP) {
                            // Lifting returns before attachStroke, so it adds no point, and the
                            // fresh id makes the next touch start a separate line.
                            enableAllTranslation();
                            HashMap<String, Boolean> mapData = new HashMap<>();
                            mapData.put("done", true);
                            updateLineFlags(currentLineId, mapData);
                            currentLineId = generateRandomId();
                            return;
                        } else if (tap.getAction() == MotionEvent.ACTION_MOVE) {
                            // Only a line started by a down event gets flagged; after an up there
                            // is no record under the fresh id.
                            if (activeLines.get(currentLineId) != null) {
                                HashMap<String, Boolean> mapData = new HashMap<>();
                                mapData.put("hit", true);
                                updateLineFlags(currentLineId, mapData);
                            }
                        }
                        // Down and move fall through here: down starts the stroke and move adds
                        // the touched point.
                        HitResult hitResult = arFragment.getArSceneView().getArFrame().hitTest(tap).get(0);
                        attachStroke(hitResult, null, tap, currentLineId);


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back clears leftApp, so a later onStop again counts as leaving the AR screen.
        sessionActive = false;
        leftApp = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the screen stops without a preceding onUserLeaveHint, the AR status is reported
        // closed and the stream is shut; after a home press both are kept.
        if (!leftApp) {
            ChatRoomActivity.openingAr = false;
            updateStatus("closed");
            sseConnection.close();
        }

    }

    @Override
    public void onUpdate(FrameTime frameTime) {
        // Runs once per scene frame: it hides the plane discovery hint once the camera tracks,
        // then copies the view for the video stream.
        Frame arFrame = arFragment.getArSceneView().getArFrame();
        Camera camera = arFrame.getCamera();
        if (camera.getTrackingState() == TrackingState.TRACKING) {

            arFragment.getPlaneDiscoveryController().hide();
        }
        if (anchorNode != null && lastAnchor != null) {
            Pose pose = lastAnchor.getPose();
            Pose cameraPose = camera.getPose();
            float dx = pose.tx() - cameraPose.tx();
            float dy = pose.ty() - cameraPose.ty();
            float dz = pose.tz() - cameraPose.tz();
            float distanceMeters = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        int width = arFragment.getArSceneView().getWidth();
        int height = arFragment.getArSceneView().getHeight();
        // A view with zero width or height, for example before layout, is skipped because
        // Bitmap.createBitmap rejects zero sizes.
        if (width > 0 && height > 0) {
            currentFrame = Bitmap.createBitmap(arFragment.getArSceneView().getWidth(), arFragment.getArSceneView().getHeight(), Bitmap.Config.ARGB_8888);
            // The callback pushes the bitmap of this copy, which a later frame does not replace.
            final Bitmap copiedFrame = currentFrame;
            try {
                // The copy finishes on the view's handler, and only successful copies are pushed;
                // an error from the push is ignored.
                PixelCopy.request(arFragment.getArSceneView(), currentFrame, (copyResult) -> {
                    {
                        if (copyResult == PixelCopy.SUCCESS) {
                            try {
                                videoCapturer.pushBitmap(copiedFrame);
                            } catch (Exception e) {

                            }

                        }

                    }

                } , arFragment.getArSceneView().getHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Marks that the user left by their own action, for example with the home key, so onStop
        // keeps the stream and status open.
        leftApp = true;
    }

    @Override
    public void processFinish(String fileUrl, String lineId) {
        Log.i("AR ACTIVITY", "File download completed: " + fileUrl);
        ArLine line = activeLines.get(lineId);
        try {
            ModelRenderable.builder()
                    .setSource(this,
                            RenderableSource
                                    .builder()
                                    .setSource(this,
                                            Uri.parse(fileUrl),
                                            RenderableSource.SourceType.GLTF2)
                                    .setRecenterMode(RenderableSource.RecenterMode.ROOT)
                                    .build())
                    .setRegistryId(fileUrl)
                    .build()
                    .thenAccept(renderable -> {

                                // The stroke is set once the loading view from
                                // placeDownloadedObject has been built; until then, no model is
                                // attached.
                                if (line.getStroke() != null) {
                                    line.getStroke().setModel(renderable);
                                }
                            }
                    )
                    .exceptionally(
                            throwable -> {
                                Log.i("ArActivity", "Object could not rendered");
                                // The failure view is built on the UI thread and applied only to a
                                // stroke that exists.
                                runOnUiThread(() -> ViewRenderable.builder()
                                        .setView(this, R.layout.custom_object_fail)
                                        .build()
                                        .thenAccept(failRenderable -> {
                                            if (line.getStroke() != null) {
                                                line.getStroke().showFailure(failRenderable);
                                            }
                                        }));
                                Toast toast =
                                        Toast.makeText(this, "Unable to load renderable " , Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                return null;
                            });
        } catch (Exception e) {

            // Errors thrown while starting the build take the same failure path as a load that
            // fails later.
            Log.i("ArActivity", "Object could not rendered");
            runOnUiThread(new Runnable() {

                public void run() {
                    ViewRenderable.builder()
                            .setView(currentActivity, R.layout.custom_object_fail)
                            .build()
                            .thenAccept(renderable -> {
                                if (line.getStroke() != null) {
                                    line.getStroke().showFailure(renderable);
                                }
                            });
                }


            });

            Toast toast =
                    Toast.makeText(this, "Unable to load renderable ", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            e.printStackTrace();
        }
    }

    public void toggleMicrophone(View view) {
        // Flips the shared mute flag, which later publishers read, and toggles the current
        // publisher's audio; the icon follows the flag.
        Log.i("Chat Room", "MUTE PUBLISHER");
        ChatRoomActivity.publisherMuted = !ChatRoomActivity.publisherMuted;
        if (ChatRoomActivity.session.getPublisher() != null) {
            ChatRoomActivity.session.getPublisher().setPublishAudio(!ChatRoomActivity.session.getPublisher().getPublishAudio());
        }
        muteButton.setImageResource(ChatRoomActivity.publisherMuted ? R.drawable.ic_micro_muted : R.drawable.ic_micro_unmuted);
    }

    public void undoLine(String lineId) {
        // Hides the stroke without removing it and moves the line to undoneLines so restoreLine
        // can show it again. The id leaves drawnLineIds and is appended to redoLineIds, and ids
        // that are not active are ignored.
        try {
            if (activeLines.get(lineId) != null) {
                activeLines.get(lineId).getStroke().hide();
                undoneLines.put(lineId, activeLines.get(lineId));

                activeLines.remove(lineId);
                redoLineIds.add(lineId);
                drawnLineIds.remove(lineId);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setArrowIcon(int drawable) {
        // Shows the chosen arrow on the picker icon; in arrow mode, the drawing icon turns white
        // so only the arrow icon carries the colour.
        if (!drawingMode) {
            drawingModeIcon.setColorFilter(android.graphics.Color.parseColor("#ffffff"));
        }
        arrowPickerIcon.setImageDrawable(getDrawable(drawable));
    }

    private void setupArrowPicker() {
        // Wires the arrow panel; opening it already switches off drawing mode, before an arrow is
        // chosen.
        arrowPickerIcon = findViewById(R.id.arrowPickerIcon);
        arrowPanel.setVisibility(View.GONE);
        arrowPickerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsPanel.getVisibility() == View.VISIBLE) {
                    drawingMode = false;
                    controlsPanel.setVisibility(View.GONE);
                    arrowPanel.setVisibility(View.VISIBLE);
                }
            }
        });

        ImageView downArrow = findViewById(R.id.downArrow);
        downArrow.setOnClickListener(v -> {
            drawingMode = false;
            arrowResId = R.raw.arrowdown;
            controlsPanel.setVisibility(View.VISIBLE);
            arrowPanel.setVisibility(View.GONE);
            setArrowIcon(R.drawable.ar_arrow_down);

            tintIcons(currentColor);

        });

        ImageView upArrow = findViewById(R.id.upArrow);
        upArrow.setOnClickListener(v -> {

            drawingMode = false;
            arrowResId = R.raw.arrowup;
            controlsPanel.setVisibility(View.VISIBLE);
            arrowPanel.setVisibility(View.GONE);
            setArrowIcon(R.drawable.ar_arrow_up);
            tintIcons(currentColor);

        });

        ImageView leftArrow = findViewById(R.id.leftArrow);
        leftArrow.setOnClickListener(v -> {
            drawingMode = false;
            // The left button loads the arrowright model and the right button the arrowleft model;
            // placeObject uses the same pairing for the arrow-left and arrow-right types.
            arrowResId = R.raw.arrowright;
            controlsPanel.setVisibility(View.VISIBLE);
            arrowPanel.setVisibility(View.GONE);
            setArrowIcon(R.drawable.ar_arrow_left);
            tintIcons(currentColor);

        });

        ImageView rightArrow = findViewById(R.id.rightArrow);
        rightArrow.setOnClickListener(v -> {
            drawingMode = false;
            arrowResId = R.raw.arrowleft;
            controlsPanel.setVisibility(View.VISIBLE);
            arrowPanel.setVisibility(View.GONE);
            setArrowIcon(R.drawable.ar_arrow_right);
            tintIcons(currentColor);

        });
    }

    /**
     * Turns translation back on for every stroke node, shown or undone, each time a local touch
     * ends; strokes or nodes not built yet are skipped.
     */
    public void enableAllTranslation() {

        Iterator<String> lineIterator = activeLines.keySet().iterator();
        Iterator<String> undoneLineIterator = undoneLines.keySet().iterator();
        try {

            while (lineIterator.hasNext() == true) {
                String lineId = lineIterator.next();
                if (activeLines.get(lineId).getStroke() != null && activeLines.get(lineId).getStroke().getNode() != null) {
                    activeLines.get(lineId).getStroke().getNode().getTranslationController().setEnabled(true);

                }
            }
            while (undoneLineIterator.hasNext() == true) {
                String lineId = undoneLineIterator.next();
                if (undoneLines.get(lineId).getStroke() != null && undoneLines.get(lineId).getStroke().getNode() != null) {
                    undoneLines.get(lineId).getStroke().getNode().getTranslationController().setEnabled(true);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finds the panels and wires the mute, clear, undo, redo and drawing-mode buttons, then the
     * three pickers, which need the panels and icons found first.
     */
    public void setupControls() {

        muteButton = findViewById(R.id.mutePublisher);

        muteButton.setImageResource(ChatRoomActivity.publisherMuted ? R.drawable.ic_micro_muted : R.drawable.ic_micro_unmuted);

        colorPanel = findViewById(R.id.colorPanel);
        weightPanel = findViewById(R.id.weightPanel);
        arrowPanel = findViewById(R.id.arrowPanel);
        controlsPanel = findViewById(R.id.controlsPanel);


        ImageView clearIcon = findViewById(R.id.clearButton);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear only asks the server to delete each drawn line; the loop does not change
                // drawnLineIds, and lines disappear locally when the stream reports their removal.
                for (String lineId : drawnLineIds) {
                    deleteLine(lineId);
                }
            }
        });

        ImageView undoIcon = findViewById(R.id.undoButton);
        undoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawnLineIds.size() < 1) {
                    return;
                } else {
                    // Undo takes the newest drawn line. finishLine copies it to the deleted list
                    // and then removes it from the visible list, and undoLine runs when that
                    // removal comes back on the stream.
                    finishLine(drawnLineIds.get(drawnLineIds.size() - 1));
                }

            }
        });

        ImageView redoIcon = findViewById(R.id.redoButton);
        redoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (redoLineIds.size() < 1) {

                    return;

                } else {

                    // Redo takes the newest undone id and checks the server first: syncLineHit
                    // calls redoLine only when the line is missing from the visible list, and
                    // restoreLine runs when the re-added record arrives.
                    final String lineId = redoLineIds.get(redoLineIds.size() - 1);
                    syncLineHit(lineId, false);

                }

            }
        });
        drawingModeIcon = findViewById(R.id.drawingModeIcon);
        drawingModeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingMode = true;
                tintIcons(currentColor);
                // Going back to drawing mode resets the arrow picker icon to the down arrow, while
                // arrowResId keeps the last choice.
                setArrowIcon(R.drawable.ar_arrow_down);
            }
        });

        setupArrowPicker();
        setupWeightPicker();
        setupColorPicker();
    }

    /**
     * Removes all active and undone lines.
     */
    public void clearAllLines() {

        // Strokes are removed from the scene rather than hidden, so nothing can be redone after a
        // clear.
        Iterator<String> iterator = activeLines.keySet().iterator();
        try {

            while (iterator.hasNext() == true) {
                String lineId = iterator.next();
                if (activeLines.get(lineId).getStroke() != null) {
                    activeLines.get(lineId).getStroke().remove();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each map has its own try block, so a failure while removing active strokes still lets
        // the undone strokes be removed.
        Iterator<String> iterator2 = undoneLines.keySet().iterator();
        try {

            while (iterator2.hasNext() == true) {
                String lineId = iterator2.next();
                if (undoneLines.get(lineId).getStroke() != null) {
                    undoneLines.get(lineId).getStroke().remove();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The lists are emptied even if some stroke removal failed.
        drawnLineIds.clear();
        redoLineIds.clear();
        undoneLines.clear();
        activeLines.clear();
    }

    /**
     * The colour and weight icons take the colour; of the two mode icons, the one for the current
     * mode takes it and the other turns white, so drawingMode must be set before the call.
     */
    private void tintIcons(String color) {
        colorPickerIcon.setColorFilter(android.graphics.Color.parseColor(color));
        weightPickerIcon.setColorFilter(android.graphics.Color.parseColor(color));

        if (drawingMode) {
            drawingModeIcon.setColorFilter(android.graphics.Color.parseColor(color));
            arrowPickerIcon.setColorFilter(android.graphics.Color.parseColor("#ffffff"));
        } else {
            arrowPickerIcon.setColorFilter(android.graphics.Color.parseColor(color));
            drawingModeIcon.setColorFilter(android.graphics.Color.parseColor("#ffffff"));
        }
    }

    public void deleteLine(String lineId) {

        String token = SessionInfo.getInstance().getToken();
        ApiFactory.createService("RTDatabase").removeVisibleArDraw(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), SessionInfo.getInstance().getDeviceId(), lineId, token).enqueue(new Callback<ArDrawModel>() {
            @Override
            public void onResponse(Call<ArDrawModel> call, Response<ArDrawModel> response) {
                response.errorBody();
            }

            @Override
            public void onFailure(Call<ArDrawModel> call, Throwable t) {

            }
        });
    }

    /*
     * Reports the AR status and refreshes the screen size.
     * */
    public void updateStatus(String status) {

        ArStatus newStatus = new ArStatus();
        newStatus.setStatus(status);
        // Every status is sent with available true: "opened" from onCreate and "closed" from
        // onStop.
        newStatus.setAvailable(true);
        String token = SessionInfo.getInstance().getToken();
        ApiFactory.createService("RTDatabase").updateArStatus(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), SessionInfo.getInstance().getDeviceId(), token, newStatus).enqueue(new Callback<ArStatus>() {
            @Override
            public void onResponse(Call<ArStatus> call, Response<ArStatus> response) {
                if (response.body() != null) {

                    ArStatus newStatus = response.body();

                } else {
                    response.errorBody();

                }
            }

            @Override
            public void onFailure(Call<ArStatus> call, Throwable t) {

            }
        });

        Display d = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        d.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Adds one remote point to a line. Left and top are screen fractions, so 0.5 and 0.25 on a
     * 1080 by 1920 screen test the pixel (540, 480). A point with no surface under it is dropped.
     * With a null tap, attachStroke starts the stroke on the first point and adds the later ones.
     */
    public void attachLineAt(float left, float top, String lineId) {

        try {

            if (arFragment.getArSceneView().getArFrame().hitTest((screenWidth * left), (screenHeight * top)).size() > 0) {


                // Both maps get their entry on the first successful hit, so the hitRecorded lookup
                // below has a value to unbox.
                if (firstHitMap.get(lineId) == null) {
                    attachStroke(arFragment.getArSceneView().getArFrame().hitTest((left * screenWidth), (top * screenHeight)).get(0), null, null, lineId);
                    firstHitMap.put(lineId, true);
                    hitRecorded.put(lineId, false);
                } else {
                    attachStroke(arFragment.getArSceneView().getArFrame().hitTest((left * screenWidth), (top * screenHeight)).get(0), null, null, lineId);

                }
                // The hit flag is posted once per line, on the first of its points that lands on a
                // surface.
                if (!hitRecorded.get(lineId)) {
                    HashMap<String, Boolean> mapData = new HashMap<>();
                    mapData.put("hit", true);
                    updateLineFlags(lineId, mapData);
                    hitRecorded.replace(lineId, true);
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-posts an undone line to this device's visible list with its stored add time, colour and
     * weight, type "line", and centre coordinates 0.5, 0.5. The stroke is shown only when the
     * stream returns the record and finds its id in redoLineIds; ids not in undoneLines are
     * ignored.
     */
    public void redoLine(String lineId) {

        if (undoneLines.get(lineId) == null) {
            return;
        } else {


            ArLine redoneLine = undoneLines.get(lineId);
            ArDrawModel newArDraw = new ArDrawModel();
            newArDraw.setAdd_time("" + redoneLine.getAdd_time());
            newArDraw.setColor(redoneLine.getColor());
            newArDraw.setType("line");
            newArDraw.setWeight(redoneLine.getWeight());
            Coordinates coordinates = new Coordinates();
            coordinates.setLeft(0.5f);
            coordinates.setTop(0.5f);
            newArDraw.setCoordinates(coordinates);
            Log.i("REDO", "REDO START");
            String token = SessionInfo.getInstance().getToken();

            ApiFactory.createService("RTDatabase").addVisibleArDraw(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), SessionInfo.getInstance().getDeviceId(), lineId, token, newArDraw).enqueue(new Callback<ArDrawModel>() {
                @Override
                public void onResponse(Call<ArDrawModel> call, Response<ArDrawModel> response) {
                    Log.i("SUCCESS", "LINE ADDED TO VISIBLE");
                }

                @Override
                public void onFailure(Call<ArDrawModel> call, Throwable t) {
                    Log.i("FAIL", "LINE ADDED TO VISIBLE");
                }


            });
        }
    }

    /**
     * Posts a new visible record for lineId with the current time, colour and weight, type "line",
     * and centre coordinates, and stores the same add time on the local line.
     */
    public void pushLineUpdate(String lineId) {

        ArDrawModel newArDraw = new ArDrawModel();
        long addTime = System.currentTimeMillis();
        newArDraw.setAdd_time("" + addTime);
        newArDraw.setColor(currentColor);
        newArDraw.setType("line");
        newArDraw.setWeight(currentWeight);
        // The line must already be in activeLines; placeArrow and onPeekTouch put it there before
        // calling saveLine.
        activeLines.get(lineId).setAdd_time("" + addTime);
        Coordinates coordinates = new Coordinates();
        coordinates.setLeft(0.5f);
        coordinates.setTop(0.5f);
        newArDraw.setCoordinates(coordinates);

        String token = SessionInfo.getInstance().getToken();
        ApiFactory.createService("RTDatabase").addVisibleArDraw(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), SessionInfo.getInstance().getDeviceId(), lineId, token, newArDraw).enqueue(new Callback<ArDrawModel>() {

            @Override
            public void onFailure(Call<ArDrawModel> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<ArDrawModel> call, Response<ArDrawModel> response) {

            }
        });
    }

    /**
     * Builds a remote arrow at a screen-fraction point. The type picks the model resource, and
     * unknown types use the down arrow. The hit flag is posted before the anchor is made, and with
     * no surface under the point, nothing is placed and no flag is sent.
     */
    public void placeObject(String objectType, float left, float top, String lineId) {
        ArLine targetArLine = activeLines.get(lineId);
        int declaredId = R.raw.arrowdown;
        switch (objectType) {
            case "arrow-down":
                declaredId = R.raw.arrowdown;
                break;
            case "arrow-up":
                declaredId = R.raw.arrowup;
                break;
            case "arrow-left":
                declaredId = R.raw.arrowright;
                break;
            case "arrow-right":
                declaredId = R.raw.arrowleft;
                break;
            default:
                declaredId = R.raw.arrowdown;
                break;

        }

        try {

            if (arFragment.getArSceneView().getArFrame().hitTest((screenWidth * left), (screenHeight * top)).size() > 0) {
                HashMap<String, Boolean> mapData = new HashMap<>();
                mapData.put("hit", true);
                updateLineFlags(lineId, mapData);
                Anchor anchor = arFragment.getArSceneView().getArFrame().hitTest((left * screenWidth), (top * screenHeight)).get(0).createAnchor();

                AnchorNode anchorNode = new AnchorNode(anchor);
                anchorNode.setParent(arFragment.getArSceneView().getScene());
                int finalDeclaredId = declaredId;
                // The material takes the colour stored in the record, not the local picker colour.
                MaterialFactory.makeOpaqueWithColor(this, toSceneformColor(activeLines.get(lineId).getColor())).
                        thenAccept(
                                material -> {
                                    ModelRenderable.builder()
                                            .setSource(this, finalDeclaredId)
                                            .build()
                                            .thenAccept(
                                                    renderable -> {
                                                        LineStroke stroke = new LineStroke(anchorNode, renderable, arFragment, activeLines.get(lineId).getWeight(), material);


                                                        // targetArLine was read before the async loads, so
                                                        // the stroke goes onto that record whatever happens
                                                        // to the map meanwhile.
                                                        targetArLine.setStroke(stroke);


                                                    })
                                            .exceptionally(
                                                    throwable -> {
                                                        Toast toast =
                                                                Toast.makeText(ArActivity.this, "Unable to load andy renderable", Toast.LENGTH_LONG);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();
                                                        return null;
                                                    });
                                }).exceptionally(
                                throwable -> {
                                    showMaterialError(throwable);
                                    throw new CompletionException(throwable);
                                });


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an anchor at the hit and uses its world position as the stroke point. A local down
     * event starts a stroke in the picker colour, and a local move adds the point. With no tap
     * (action -1, remote points), the first call starts the stroke in the line's stored colour and
     * later calls add points.
     */
    private void attachStroke(HitResult hitResult, Plane plane, MotionEvent tap, String lineId) {

        int action = -1;

        if (tap != null) {
            action = tap.getAction();
        }

        Anchor anchor = hitResult.createAnchor();
        AnchorNode anchorNode = new AnchorNode(anchor);
        anchorNode.setParent(arFragment.getArSceneView().getScene());
        Vector3 touchPoint = anchorNode.getWorldPosition();


        if (action == MotionEvent.ACTION_DOWN) {


            ArLine newArLine = activeLines.get(lineId);

            MaterialFactory.makeOpaqueWithColor(this, toSceneformColor(currentColor)).
                    thenAccept(
                            material -> {
                                // Each line gets its own copy of the material, so lines do not
                                // share one material instance.
                                newArLine.setMaterial(material.makeCopy());
                                newArLine.setStroke(new LineStroke(anchorNode, newArLine.getMaterial()));
                                newArLine.getStroke().setWeight(newArLine.getWeight());

                            }).
                    exceptionally(
                            throwable -> {

                                showMaterialError(throwable);
                                throw new CompletionException(throwable);
                            });


        } else if (action == MotionEvent.ACTION_MOVE && activeLines.get(lineId) != null && activeLines.get(lineId).getStroke() != null) {

            // Move events that come before the material is ready and the stroke exists add no
            // point.
            LineStroke targetStroke = activeLines.get(lineId).getStroke();

            targetStroke.addPoint(touchPoint);

        } else if (action == -1) {

            if (activeLines.get(lineId).getStroke() == null) {
                // Starting a remote line empties the redo list, as a new local shape does.
                redoLineIds.removeAll(redoLineIds);
                ArLine newArLine = activeLines.get(lineId);
                MaterialFactory.makeOpaqueWithColor(this, toSceneformColor(activeLines.get(lineId).getColor())).
                        thenAccept(
                                material -> {
                                    newArLine.setMaterial(material.makeCopy());
                                    newArLine.setStroke(new LineStroke(anchorNode, newArLine.getMaterial()));
                                    newArLine.getStroke().setWeight(newArLine.getWeight());

                                }).
                        exceptionally(
                                throwable -> {

                                    showMaterialError(throwable);
                                    throw new CompletionException(throwable);
                                });

            } else {
                activeLines.get(lineId).getStroke().addPoint(touchPoint);

            }
        }
    }

    /**
     * Places a remote custom object at the coordinates already stored in activeLines. A loading
     * view is shown while the object record is fetched and its file downloaded, and processFinish
     * then swaps in the model. With no surface under the point, hit false is posted and nothing
     * else happens.
     */
    private void placeDownloadedObject(String objectType, String lineId) {

        if (arFragment.getArSceneView().getArFrame().hitTest((activeLines.get(lineId).getCoordinates().getLeft() * screenWidth), (activeLines.get(lineId).getCoordinates().getTop() * screenHeight)).size() > 0) {

            final ArLine targetArLine = activeLines.get(lineId);
            Anchor anchor = arFragment.getArSceneView().getArFrame().hitTest((activeLines.get(lineId).getCoordinates().getLeft() * screenWidth), (activeLines.get(lineId).getCoordinates().getTop() * screenHeight)).get(0).createAnchor();
            AnchorNode anchorNode = new AnchorNode(anchor);
            anchorNode.setParent(arFragment.getArSceneView().getScene());

            ViewRenderable.builder()
                    .setView(this, R.layout.custom_object_loading)
                    .build()
                    .thenAccept(renderable -> {
                        HashMap<String, Boolean> mapData = new HashMap<>();
                        mapData.put("hit", true);
                        // The hit flag is posted only after the loading view has been built,
                        // together with setting the stroke.
                        updateLineFlags(lineId, mapData);
                        LineStroke stroke = new LineStroke(anchorNode, renderable, arFragment);

                        targetArLine.setStroke(stroke);


                    });

            // Download file
            String token = SessionInfo.getInstance().getToken();
            ApiFactory.createService("RTDatabase").getObject(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), objectType, token).enqueue(new Callback<ObjectResponse>() {

                public void onResponse(Call<ObjectResponse> call, Response<ObjectResponse> response) {
                    if (response.body() != null) {

                        ObjectResponse newObjData = response.body();
                        // The record's file list goes to the download task, which reports back to
                        // processFinish with this line id.
                        downloadObjectFile(newObjData, lineId, objectType);
                    } else {
                        response.errorBody();
                        // Without the object's record the failure view replaces the loading one.
                        new ObjectFailHandler(ArActivity.this, targetArLine).run();

                    }
                }

                @Override
                public void onFailure(Call<ObjectResponse> call, Throwable t) {
                    // A failed fetch replaces the loading view through the same handler as a reply
                    // without a body.
                    new ObjectFailHandler(ArActivity.this, targetArLine).run();

                }
            });


        } else {

            HashMap<String, Boolean> mapData = new HashMap<>();
            mapData.put("hit", false);
            updateLineFlags(lineId, mapData);
        }
    }

    /**
     * Starts a FileDownloadTask for the object's files and passes the line id and type along; the
     * task reports back through listener to processFinish.
     */
    private void downloadObjectFile(ObjectResponse objData, String lineId, String objectType) {

        FileDownloadTask downloadTask = new FileDownloadTask(appContext, objData.getFiles(), true, lineId, objectType);
        downloadTask.listener = this;
        downloadTask.execute("");
    }


    /**
     * Reads one line from this device's visible list. With isUndo false, a reply without a body
     * means the line is not visible, so redoLine re-adds it; with isUndo true, the reply is not
     * acted on.
     */
    public void syncLineHit(String lineId, boolean isUndo) {

        String token = SessionInfo.getInstance().getToken();


        ApiFactory.createService("RTDatabase").getLine(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), SessionInfo.getInstance().getDeviceId(), lineId, token).enqueue(new Callback<ArDrawModel>() {

            public void onResponse(Call<ArDrawModel> call, Response<ArDrawModel> response) {
                ArDrawModel result = response.body();
                if (result == null && !isUndo) {
                    redoLine(lineId);
                }
            }

            @Override
            public void onFailure(Call<ArDrawModel> call, Throwable t) {


            }
        });
    }

    /**
     * Undoes a line on the server in two steps: the record is added to the deleted list, and only
     * when that reply has a body is it removed from the visible list. Ids not in activeLines are
     * ignored, and a failed first step leaves the line visible.
     */
    public void finishLine(String lineId) {

        ArLine selectedArLine = activeLines.get(lineId);

        if (selectedArLine == null) {
            return;
        } else {

            ArDrawModel newArDraw = new ArDrawModel();

            if (selectedArLine == null) {
               return;
            } else {
                newArDraw.setAdd_time("" + selectedArLine.getAdd_time());
                newArDraw.setColor(selectedArLine.getColor());
                newArDraw.setType("line");
                newArDraw.setWeight(selectedArLine.getWeight());
                Coordinates coordinates = new Coordinates();
                coordinates.setLeft(0.5f);
                coordinates.setTop(0.5f);
                newArDraw.setCoordinates(coordinates);

                String token = SessionInfo.getInstance().getToken();
                ApiFactory.createService("RTDatabase").addDeletedArDraw(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), SessionInfo.getInstance().getDeviceId(), lineId, token, newArDraw).enqueue(new Callback<ArDrawModel>() {
                    @Override
                    public void onResponse(Call<ArDrawModel> call, Response<ArDrawModel> response) {
                        if (response.body() != null) {
                            deleteLine(lineId);

                        } else {
                            response.errorBody();


                        }
                    }

                    @Override
                    public void onFailure(Call<ArDrawModel> call, Throwable t) {

                    }
                });
            }

        }
    }

    /**
     * Sends a partial flag map for one line, such as {"hit": true} or {"done": true}; the reply is
     * not used.
     */
    public void updateLineFlags(String lineId, HashMap<String, Boolean> mapData) {

        String token = SessionInfo.getInstance().getToken();
        ApiFactory.createService("RTDatabase").updateArInfo(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), SessionInfo.getInstance().getDeviceId(), lineId, token, mapData).enqueue(new Callback<HashMap<String, Boolean>>() {
            @Override
            public void onResponse(Call<HashMap<String, Boolean>> call, Response<HashMap<String, Boolean>> response) {
                if (response.body() != null) {

                    HashMap<String, Boolean> newData = response.body();

                } else {
                    response.errorBody();


                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Boolean>> call, Throwable t) {

            }
        });

    }

    /**
     * Posts the shape under currentLineId in two parts: the visible record through pushLineUpdate,
     * then its info flags. A line started on touch-down is saved with hit and done false and
     * marked done on touch-up; an arrow is complete at once and is saved with both true.
     */
    public void saveLine(final boolean isCompleted) {
        pushLineUpdate(currentLineId);
        LineInfo newLine = new LineInfo();
        newLine.setDone(false);
        newLine.setHit(false);
        if (isCompleted) {
            newLine.setHit(true);
            newLine.setDone(true);
        }
        String token = SessionInfo.getInstance().getToken();
        ApiFactory.createService("RTDatabase").addArLineInfo(SessionInfo.getInstance().getAccountId(), SessionInfo.getInstance().getCurrentRoom().getRoomId(), SessionInfo.getInstance().getCurrentRoom().getSessionId(), SessionInfo.getInstance().getDeviceId(), currentLineId, token, newLine).enqueue(new Callback<HashMap<String, String>>() {
            @Override
            public void onResponse(Call<HashMap<String, String>> call, Response<HashMap<String, String>> response) {
            }

            @Override
            public void onFailure(Call<HashMap<String, String>> call, Throwable t) {
            }
        });
        // A completed shape hands its id on at once, so a shape placed before this reply is
        // stored under an id of its own.
        if (isCompleted) {
            currentLineId = generateRandomId();
        }
    }

    /**
     * The back key is consumed because super is not called, so it does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
