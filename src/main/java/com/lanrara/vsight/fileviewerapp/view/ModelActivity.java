/*
 * Shows a 3D model in a GL view with zoom, turn and chat buttons, and mirrors a shared camera
 * state streamed as server-sent events from firebasePath + "/controls". onCreate reads the intent
 * extras, opens the stream, builds the layout and starts the ModelLoader, whose listener reports
 * "succeeded" or "failed" to a remote status service. Each stream message is merged into the
 * shared controls object and, once the loader is loaded, turned into rotation, zoom and reset
 * calls on the renderer's camera. Static fields expose the latest instance, its progress dialog
 * and lifecycle flags to static callers.
 */
package com.lanrara.vsight.fileviewerapp.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.lanrara.vsight.VoiceHelpBroadcaster;
import com.lanrara.vsight.fileviewerapp.Models.CollaborationControls;
import com.lanrara.vsight.fileviewerapp.Models.CollaborationStatus;
import com.lanrara.vsight.fileviewerapp.api.CollaborationService;
import com.lanrara.vsight.fileviewerapp.common.PageRenderListener;
import com.lanrara.vsight.fileviewerapp.firebase.FirebaseStreamRequest;
import com.lanrara.vsight.fileviewerapp.firebase.loader.ModelLoader;
import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;
import com.vsight.mobildoctor.R;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelActivity extends Activity {
	/**
	 * Created in onCreate; every camera operation below reaches the camera through this view's
	 * renderer.
	 */
	private ModelView modelView;

	/**
	 * Its loaded flag gates stream updates; until it is set, messages only update controls.
	 */
	private ModelLoader modelLoader;
	/**
	 * Points at the most recently created activity; finishActivity acts on it.
	 */
	public static Activity instance = null;


	/**
	 * Stream opened by startSse; closeSse closes it when present.
	 */
	ServerSentEvent sseEvent;
	RelativeLayout layout;
	String token, userId;



	// data
	private String assetDir;
	private String assetFilename;
	private String uri;
	/**
	 * Base path used both for the controls stream and for status updates.
	 */
	public String firebasePath;

	/**
	 * Filled from the "backgroundColor" extra split on single spaces; entries parsed before a
	 * failure keep their values, so "0.5 0.5" sets the first two and leaves the rest 0.
	 */
	private float[] backgroundColor = {0f, 0f, 0f, 0f};
	private String defaultMode = "default";
	/**
	 * Shared, mutable camera state: Gson fills this same object for each message, so fields
	 * missing from a message keep their earlier values.
	 */
	private CollaborationControls controls = new CollaborationControls();

	private float initialPolarAngle = 0.0f;
	/**
	 * Azimuth taken as the rest pose; applyRotation applies azimuthal angles as offsets from it.
	 */
	private float initialAzimuthalAngle = 1.3711277f;
	/**
	 * Angles applied last, so applyRotation can undo the previous azimuthal offset and rotate only
	 * by the polar change.
	 */
	private float lastPolarAngle;
	private float lastAzimuthalAngle;
	private float polarDelta = 0.0f;
	private float polarAngle = 0.0f;
	private float azimuthalAngle = 0.0f;
	/**
	 * True until a stream message is applied; while true, a change of revert is recorded without
	 * resetting the view.
	 */
	boolean firstUpdate = true;
	private float lastZoom = 0.0f;
	private float zoomRatio = 0.0f;
	/**
	 * Camera zoom distance per whole zoom level in applyZoom.
	 */
	private float zoomStep = 0.6f;

	/**
	 * Last revert value seen; any different value in a message counts as a reset press.
	 */
	String lastRevert = "no";
	/**
	 * Sum of the zoom applied by applyZoom, so resetView can undo it; taps on the zoom buttons are
	 * not added.
	 */
	float totalZoom = 0;
	int zoomLevel = 0;


	/**
	 * Set by onUserLeaveHint unless chat is being opened, and cleared in onCreate.
	 */
	public static boolean userLeftApp = false;
	/**
	 * Set by openChatActivity and cleared in onStart, onResume and closeAndExit.
	 */
	public static boolean chatOpened = false;
	/**
	 * Set on load failure, on opening chat and in closeAndExit; cleared in onResume.
	 */
	public static boolean loadFailed = false;

	public static ProgressDialog progressDialog;

	/**
	 * Any exception, such as a null instance before the first onCreate, is printed instead of
	 * thrown.
	 */
	public static void finishActivity() {
		try {
			instance.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exceptions, including a null dialog before the first onCreate, are ignored.
	 */
	public static void dismissProgress() {
		try {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception ex) {

		}
	}
	/**
	 * Reapplied from onWindowFocusChanged each time the window regains focus.
	 */
	private void hideSystemUi() {
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
	}

	/**
	 * Needs the dialog created in onCreate; the user cannot cancel it.
	 */
	public static void showProgress() {
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);

		progressDialog.show();
	}

	public String getAssetFilename() {
		return assetFilename;
	}

	/**
	 * Null when no "uri" extra was given.
	 */
	public File getModelFile() {
		return (this.getUri() != null) ? new File(this.getUri()) : null;
	}

	public String getUri() {
		return uri;
	}

	public ModelLoader getModelLoader() {
		return modelLoader;
	}

	public ModelView getModelView() {
		return modelView;
	}


	/**
	 * Undoes the stream-applied zoom first, then puts the camera at (0,0,6) looking toward
	 * (0,0,-1) with y up, and restarts angle and zoom tracking from the rest pose so the next
	 * message rotates and zooms from there.
	 */
	public void resetView() {
		this.lastPolarAngle = this.initialPolarAngle;
		this.lastAzimuthalAngle = this.initialAzimuthalAngle;
		lastZoom = 0;
		zoomRatio = 0;
		this.modelView.getModelRenderer().getCamera().zoom(-totalZoom);
		totalZoom = 0;
		zoomLevel = 0;

		if (this.modelView.getModelRenderer().getCamera() != null) {
			this.modelView.getModelRenderer().getCamera().posX = 0;
			this.modelView.getModelRenderer().getCamera().posY = 0;
			this.modelView.getModelRenderer().getCamera().posZ = 6;// out
			this.modelView.getModelRenderer().getCamera().targetX = 0;
			this.modelView.getModelRenderer().getCamera().targetY = 0;
			this.modelView.getModelRenderer().getCamera().targetZ = -1;
			this.modelView.getModelRenderer().getCamera().upX = 0;
			this.modelView.getModelRenderer().getCamera().upY = 1;
			this.modelView.getModelRenderer().getCamera().upZ = 0;
			// The direction must be recomputed from the new position and target.
			this.normalizeCamera();
		}


	}

	/**
	 * Replays the latest controls once the model has loaded, since earlier messages only update
	 * controls; firstUpdate is set again so the next message records its revert value without
	 * resetting.
	 */
	public void applyControls() {
		if (controls == null) return;
		applyRotation(controls.final_polar_angle, controls.final_azimuthal_angle);
		applyZoom(controls.zoom_ratio);

		firstUpdate = true;
	}

	/**
	 * Sets the camera direction to the unit vector from position to target; after resetView that
	 * is (0,0,-7)/7 = (0,0,-1). Position and target must differ, or the length is zero.
	 */
	public void normalizeCamera() {
		float xTmp = this.modelView.getModelRenderer().getCamera().targetX - this.modelView.getModelRenderer().getCamera().posX;
		float yTmp = this.modelView.getModelRenderer().getCamera().targetY - this.modelView.getModelRenderer().getCamera().posY;
		float zTmp = this.modelView.getModelRenderer().getCamera().targetZ - this.modelView.getModelRenderer().getCamera().posZ;
		float norm = Matrix.length(xTmp, yTmp, zTmp);
		this.modelView.getModelRenderer().getCamera().setDirection(xTmp / norm, yTmp / norm, zTmp / norm, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		userLeftApp = false;
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Angle tracking starts from the rest pose.
		lastPolarAngle = initialPolarAngle;
		lastAzimuthalAngle = initialAzimuthalAngle;
		Bundle extras = getIntent().getExtras();
		// Created before the extras branch so the static progress helpers work on either path.
		progressDialog = new ProgressDialog(this);
		if (extras != null) {
			assetDir = extras.getString("assetDir");
			assetFilename = extras.getString("assetFilename");
			uri = extras.getString("uri");

			boolean immersiveMode = "true".equalsIgnoreCase(extras.getString("immersiveMode"));

			firebasePath = extras.getString("firebasePath");

			token = extras.getString("token");
			userId = extras.getString("userId");
			// The stream opens before the view and loader exist; onMessage checks modelLoader
			// before touching the camera.
			startSse(firebasePath + "/controls", token);

			String backgroundColorStr = extras.getString("backgroundColor");
			try {
				// A null extra throws here and is caught like a parse error.
				String colors[] = backgroundColorStr.split(" ");
				backgroundColor[0] = Float.parseFloat(colors[0]);
				backgroundColor[1] = Float.parseFloat(colors[1]);
				backgroundColor[2] = Float.parseFloat(colors[2]);
				backgroundColor[3] = Float.parseFloat(colors[3]);

			} catch (Exception ex) {// catch parsing exception

			}

		} else {
			// finish() does not end this method, so the view, buttons and loader below are still
			// built.
			setCollaborationStatus("failed");
			Toast.makeText(this, "File could not be loaded to viewer.", Toast.LENGTH_LONG).show();
			closeSse();
			loadFailed = true;
			finish();
		}
		modelView = new ModelView(this);
		layout = new RelativeLayout(ModelActivity.this);
		layout.addView(modelView);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Buttons sit at 0, 1/4, 2/5 (chat), 6/10 and 4/5 of the screen width. For width 1000 that
		// is x = 0, 250, 400, 600, 800.
		int buttonTop = 20;
		int screenWidth = size.x;

		ImageButton zoomInButton = new ImageButton(this);
		zoomInButton.setImageResource(R.drawable.baseline_zoom_in_white_18dp);
		zoomInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Button zoom goes straight to the camera and is not added to totalZoom, so
				// resetView does not undo it.
				modelView.getModelRenderer().getCamera().zoom(0.3f);
			}
		});
		ImageButton zoomOutButton = new ImageButton(this);
		zoomOutButton.setImageResource(R.drawable.baseline_zoom_out_white_18dp);
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modelView.getModelRenderer().getCamera().zoom(-0.3f);
			}
		});
		ImageButton turnLeftButton = new ImageButton(this);
		turnLeftButton.setImageResource(R.drawable.left);
		turnLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left and right buttons turn by the same fixed amount with opposite signs.
				modelView.getModelRenderer().getCamera().turn(-0.7957747f);
			}
		});
		ImageButton turnRightButton = new ImageButton(this);
		turnRightButton.setImageResource(R.drawable.right);
		turnRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modelView.getModelRenderer().getCamera().turn(0.7957747f);
			}
		});


		// A new params object per button, because a view keeps the object it is given and sharing
		// one would move every button to the last margins.
		RelativeLayout.LayoutParams params =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 20, 0, 0);

		zoomInButton.setLayoutParams(params);

		params =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(screenWidth / 4, buttonTop, 0, 0);
		zoomOutButton.setLayoutParams(params);

		params =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(screenWidth / 2 + screenWidth / 10, buttonTop, 0, 0);
		turnLeftButton.setLayoutParams(params);

		params =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins  (3 * screenWidth / 4 + screenWidth / 20, buttonTop, 0, 0);
		turnRightButton.setLayoutParams(params);

		ImageButton chatButton = new ImageButton(this);
		chatButton.setImageResource(R.drawable.chat);
		chatButton.setContentDescription(getString(R.string.open_chat));
		chatButton.setOnClickListener(this::openChatActivity);
		params =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(screenWidth / 2 - screenWidth / 10, buttonTop, 0, 0);
		chatButton.setLayoutParams(params);

		// Added after modelView so the buttons draw on top of it.
		layout.addView(zoomInButton);
		layout.addView(zoomOutButton);
		layout.addView(turnLeftButton);
		layout.addView(turnRightButton);
		layout.addView(chatButton);
		setContentView(layout);
		this.modelLoader = new ModelLoader(this);
		this.modelLoader.load();
		// The listener is set after load() starts; onSuccess replays the controls that arrived
		// while loading.
		this.modelLoader.setListener(new PageRenderListener() {
			@Override
			public void onError() {
				// Reports the failure, stops the stream and closes the viewer.
				setCollaborationStatus("failed");
				Toast.makeText(ModelActivity.this, "File could not be rendered", Toast.LENGTH_LONG).show();
				closeSse();
				loadFailed = true;
				finish();
			}

			@Override
			public void onSuccess() {
				setCollaborationStatus("succeeded");
				applyControls();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops stream messages once the activity is gone.
		closeSse();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the viewer clears the chat and failure flags.
		chatOpened = false;
		loadFailed = false;
		try {
			ArrayList<String> commands = new ArrayList<>();
			commands.add(getResources().getString(R.string.open_chat));
			// Announces the open-chat phrase as the available voice command; failures are only
			// printed.
			VoiceHelpBroadcaster.broadcastHelpCommands(commands, ModelActivity.this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Back is ignored; the viewer ends through a close message, a load failure or finishActivity.
	 */
	@Override public void onBackPressed() {
	}

	@Override
	public void onStart() {
		super.onStart();
		chatOpened = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (!chatOpened)
			userLeftApp = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive flags are put back each time focus returns.
		if (hasFocus) hideSystemUi();
	}

	public void openChatActivity(View v) {
		// Must be set before startActivity, so the leave hint it causes is not counted as the user
		// leaving, and the stop it causes is an expected one.
		chatOpened = true;
		loadFailed = true;
		// Chat is opened through an implicit intent by action name.
		Intent intent = new Intent("com.lanrara.vsight.remoteapp.activities.ChatActivity");
		intent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public static void setProgressMessage(String message) {
		progressDialog.setMessage(message);
	}

	public float[] getBackgroundColor() {
		return backgroundColor;
	}


	public String getAssetDir() {
		return assetDir;
	}

	/**
	 * Used when the stream asks to close: stops the stream and finishes.
	 */
	public void closeAndExit() {
		chatOpened = false;
		closeSse();
		loadFailed = true;
		finish();
	}

	public void closeSse() {
		if (sseEvent != null)
			sseEvent.close();
	}

	public void applyRotation(float fa, float pa) {
		this.polarAngle = pa;
		this.azimuthalAngle = fa;
		this.polarDelta = this.polarAngle - this.lastPolarAngle;
		if (this.modelView.getModelRenderer().getCamera() != null) {
			this.modelView.getModelRenderer().getCamera().rotate(0, this.lastAzimuthalAngle - this.initialAzimuthalAngle);
			this.modelView.getModelRenderer().getCamera().rotate(-this.polarDelta, 0);
			this.modelView.getModelRenderer().getCamera().rotate(0, -this.azimuthalAngle + this.initialAzimuthalAngle);
		}
		lastPolarAngle = this.polarAngle;
		lastAzimuthalAngle = this.azimuthalAngle;
	}

	/**
	 * Turns a zoom ratio into whole levels and moves the camera by zoomStep per level changed.
	 * Ratio 1.5 gives log 1.5 / log 1.2 ≈ 2.22, truncated to level 2, so from level 0 the camera
	 * zooms 1.2 and totalZoom grows by 1.2; ratio 0.5 gives level -3. The ratio must be positive:
	 * zero gives Integer.MIN_VALUE and a negative ratio gives 0.
	 */
	public void applyZoom(float ratio) {

		if (this.modelView.getModelRenderer().getCamera() != null) {
			this.zoomRatio = ratio;

			if (this.lastZoom == 0) this.lastZoom = this.zoomRatio;
			// zoom level is the logarithm of the ratio to base 1.2
			int currentZoomLevel = (int) ((Math.log(this.zoomRatio)) / (Math.log(1.2)));
			this.modelView.getModelRenderer().getCamera().zoom(zoomStep * (currentZoomLevel - zoomLevel));
			totalZoom = totalZoom + zoomStep * (currentZoomLevel - zoomLevel);
			zoomLevel = currentZoomLevel;
		}
		// Recorded even without a camera, so the stream's change check skips the same ratio next
		// time.
		lastZoom = this.zoomRatio;
	}


	/**
	 * Builds the stream request and a Gson that deserializes into the shared controls object, then
	 * opens the stream with a listener that handles close and control messages.
	 */
	private void startSse(String path, String token) {
		// Until the first message, the shared view is the default one: no zoom, the rest pose.
		controls.zoom_ratio = 1;
		// Because applyRotation treats final_polar_angle as the azimuth, this makes the default
		// azimuthal offset zero.
		controls.final_polar_angle = initialAzimuthalAngle;
		OkSse oksse = new OkSse();
		Request firebaseStreamRequest = FirebaseStreamRequest.buildStreamRequest(path, token);
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Gson asks this creator for each instance, so every message is written into the current
		// controls object rather than a new one.
		gsonBuilder.registerTypeAdapter(CollaborationControls.class,
				new InstanceCreator<CollaborationControls>() {
					@Override
					public CollaborationControls createInstance(final Type type) {
						return controls;
					}
				});
		final Gson gson = gsonBuilder.create();

		sseEvent = oksse.newServerSentEvent(firebaseStreamRequest, new ServerSentEvent.Listener() {
			@Override
			public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
			}

			@Override
			public void onMessage(ServerSentEvent sse, String id, String event,
								  String message) {
				// Matched as exact text, so the same message with other spacing or key order is
				// parsed as JSON instead.
				if (message.equals("{\"path\":\"/close\",\"data\":true}")) {
					closeAndExit();
				} else {
					try {

						JSONObject messageJSON = new JSONObject(message);
						// Throws JSONException when "data" is missing or not an object; that is
						// caught below and the message dropped.
						JSONObject appMessageJSON = messageJSON.getJSONObject("data");
						if (appMessageJSON != null) {
							controls = gson.fromJson(appMessageJSON.toString(), CollaborationControls.class);
							if (controls != null) {
								if (controls.close) { closeAndExit(); } else {

									// Messages before loading only update controls; onSuccess
									// replays them through applyControls.
									if (modelLoader != null && modelLoader.loaded) {
										applyRotation(controls.final_polar_angle, controls.final_azimuthal_angle);

										// Zoom is only recomputed when the ratio differs from the
										// one last applied.
										if (lastZoom != controls.zoom_ratio) {//zoom changed
											applyZoom(controls.zoom_ratio);
										}
										if (!lastRevert.equals(controls.revert)) {//reset pressed
											// Runs after the rotation and zoom, so a reset message
											// leaves the camera at the rest pose and also undoes
											// this message's zoom.
											if (!firstUpdate)//do not reset on the first update
												resetView();
											lastRevert = controls.revert;
										}

										if (firstUpdate){
											firstUpdate = false;
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onComment(ServerSentEvent sse, String comment) {
				// Do nothing.
			}

			@Override
			public Request onPreRetry(ServerSentEvent sse,
								  Request originalRequest) {
				return null;
			}

			@Override
			public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
				return true;
			}

			// Returning true, here and in onRetryTime, lets the library retry the stream.
			@Override
			public boolean onRetryError(ServerSentEvent sse, Throwable throwable,
										okhttp3.Response errorResponse) {
				return true;
			}

			@Override
			public void onClosed(ServerSentEvent sse) {
				// Do nothing.
			}


		});
	}

	/**
	 * Sends the status asynchronously to the "RTDatabase" service for firebasePath, userId and
	 * token; the callbacks change no state, so a failed update goes unnoticed.
	 */
	public void setCollaborationStatus(String status) {
		CollaborationStatus collaborationStatus = new CollaborationStatus();
		collaborationStatus.setStatus(status);
		Call<CollaborationStatus> call =
				CollaborationService.getService("RTDatabase").updateStatus(
						this.firebasePath,
						userId,
						token,
						collaborationStatus);
		call.enqueue(
				new Callback<CollaborationStatus>() {
					@Override
					public void onResponse(
							Call<CollaborationStatus> call,
							Response<CollaborationStatus> response) {
						if (response.body() != null) {
							response.body().toString();
						} else {
							response.errorBody();
						}
					}

					@Override
					public void onFailure(
							Call<CollaborationStatus> call,
							Throwable t) {
					}
				});
	}

}
