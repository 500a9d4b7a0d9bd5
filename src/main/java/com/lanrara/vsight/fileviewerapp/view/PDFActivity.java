/*
 * Shows one page of a PDF at a time beneath a transparent PhotoView that holds an annotation
 * bitmap, and keeps both in step with a shared collaboration state streamed as server-sent events.
 * The navigation and zoom buttons do not move the view themselves: they edit the
 * CollaborationControls object and push it through CollaborationService. The controls stream
 * delivers each update back, and its listener compares it with the local zoom, offset, scroll and
 * page before calling setZoom, setHorizontalScroll, setVerticalScroll or goToPage. Once the first
 * page renders, two more streams bring draw-object geometry and the ordered list of existing
 * object metadata, which redrawAll joins by id to repaint the bitmap. Views, sizes and the
 * reaction and chat helpers live in static fields, so the static methods act on the most recently
 * created viewer.
 */
package com.lanrara.vsight.fileviewerapp.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.lanrara.vsight.VoiceHelpBroadcaster;
import com.lanrara.vsight.fileviewerapp.Models.CloseCollaboration;
import com.lanrara.vsight.fileviewerapp.Models.CollaborationControls;
import com.lanrara.vsight.fileviewerapp.Models.CollaborationStatus;
import com.lanrara.vsight.fileviewerapp.Models.DrawObject;
import com.lanrara.vsight.fileviewerapp.Models.DrawObjectData;
import com.lanrara.vsight.fileviewerapp.api.CollaborationService;
import com.lanrara.vsight.fileviewerapp.firebase.FirebaseStreamRequest;
import com.lanrara.vsight.fileviewerapp.listeners.PageRenderListener;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDFActivity extends Activity {
    /**
     * Renders the single current page underneath the overlay; it is static, which lets the static
     * resetZoom reach it.
     */
    static PDFView pdfView;
    /**
     * Vertical position last applied, as a fraction from 0 (top) to 1 (bottom) of the page's
     * scrollable height; the controls listener compares it with the shared value to decide whether
     * to scroll.
     */
    static float scrollRatio;
    /**
     * Zoom last applied, as a multiple of baseScale: 1 fits the page to the container width, and
     * the zoom buttons keep it between 1 and maxZoom.
     */
    static float zoomRatio = 1;
    /**
     * Overlay that displays drawBitmap above the PDF; it is scaled and scrolled together with
     * pdfView so annotations stay over the same page content.
     */
    public static PhotoView photoView;
    static Canvas drawCanvas;
    /**
     * Annotation bitmap, created for each loaded page at the page's optimal size; draw objects
     * give coordinates as fractions of its width and height, so (0.5, 0.25) on a 720 by 960 bitmap
     * lands at pixel (360, 240).
     */
    static Bitmap drawBitmap;
    static Paint drawPaint;
    static FrameLayout pdfContainer;
    /**
     * Set true only by resetZoom and false only by restoreState. While it is false, incoming
     * controls move nothing and incoming draw objects are stored but not painted.
     */
    static boolean canDraw;
    /**
     * Colour strings exactly as draw objects carry them; createCanvas and setPenColor match them
     * by string equality, so any other spelling, even with different spacing, leaves the paint
     * colour unchanged.
     */
    static String colorRed = "rgb(255, 0, 10)";
    static String colorGreen = "rgb(0, 206, 136)";
    static String colorWhite = "rgb(255, 255, 255)";
    static String colorYellow = "rgb(255, 195, 0)";
    /**
     * Colour string last given to the pen; the draw methods compare an object's colour with it to
     * decide whether setPenColor must run first.
     */
    static String currentColor;
    static ImageView reactionImage;
    static TextView reactionText;
    static Animation enlargeAnimation;
    static Animation shrinkAnimation;
    static Animation.AnimationListener enlargeListener;
    static Animation.AnimationListener shrinkListener;
    static ValueAnimator enlargeAnimator;
    static ValueAnimator shrinkAnimator;
    /**
     * Sent in the close request and readable by other classes.
     */
    public static String roomId;
    public static String sessionId;
    static TextView chatMessageView;
    static LinearLayout chatBox;
    static Context appContext;
    /**
     * Bitmap size in pixels, equal to the page's optimal width and height from the PDF view;
     * stroke widths and text sizes are fractions of these.
     */
    static int bitmapWidth;
    static int bitmapHeight;
    /**
     * Page size on screen at the current zoom, optimal size times baseScale times zoom. With a
     * 1080 px container and a 720 px optimal width, baseScale is 1.5, so zoom 1 gives 1080 and
     * zoom 2.25 gives 2430.
     */
    static int scaledPageWidth;
    static int scaledPageHeight;
    /**
     * Page size reported by the PDF view at load, before baseScale is applied.
     */
    static int optimalPageWidth;
    static int optimalPageHeight;
    public PageRenderListener renderListener;
    public ImageButton chatButton;
    public ImageButton muteButton;
    public String firebasePath;
    public String token;
    public String userId;
    /**
     * leftApp records that the user left other than to open the chat, and chatOpening marks that
     * case; isClosing and isActive follow the close paths and the lifecycle callbacks.
     */
    public static boolean leftApp = false;
    public static boolean chatOpening = false;
    public static boolean isClosing;
    public static boolean isActive;
    /**
     * Latest created viewer, which the static finishActivity closes.
     */
    public static Activity activeInstance;
    /**
     * Used for the button auto-hide; showButtonsTemporarily removes every callback on it, so
     * anything else posted here would be dropped as well.
     */
    Handler handler;
    /**
     * Page width on screen divided by scaleLimit, recomputed on each page load.
     */
    float pixelsPerUnit;
    /**
     * True for two seconds after a first back press; a second press inside that window closes the
     * viewer.
     */
    boolean backPressedOnce;
    /**
     * Metadata of the objects on the page (id, type, colour, weight), replaced as a whole by each
     * message of the existing-objects array; its order is the paint order in redrawAll.
     */
    ArrayList<DrawObjectData> drawObjectDataList;
    /**
     * Geometry of draw objects, appended as the draw-object stream delivers them; redrawAll pairs
     * these with drawObjectDataList by id.
     */
    ArrayList<DrawObject> drawObjects;
    ImageButton downButton;
    ImageButton upButton;
    ImageButton leftButton;
    ImageButton rightButton;
    ImageButton zoomInButton;
    ImageButton zoomOutButton;
    ImageButton previousPageButton;
    ImageButton nextPageButton;
    Uri fileUri;
    /**
     * Open event streams, kept so closeStreams can shut them; the two draw streams stay null until
     * the first page has rendered.
     */
    ServerSentEvent controlsSse;
    ServerSentEvent drawObjectsSse;
    ServerSentEvent existingDrawObjectsSse;
    /**
     * Each zoom press multiplies or divides the zoom by this; maxZoom is four steps above 1, 1.5^4
     * = 5.0625.
     */
    private static float zoomStep = 1.5f;
    /**
     * Shared view state: page, zoom, x, scroll ratio and the close, hide, refresh and revert
     * flags. The buttons edit this object and push it, and the controls stream overwrites its
     * fields with each update.
     */
    private CollaborationControls controls = new CollaborationControls();
    private float maxZoom;
    /**
     * Scale that fits the page width to the container, container width divided by optimal page
     * width; it is static so resetZoom can use it.
     */
    private static float baseScale = 1;
    /**
     * False while a page is loading; the view setters, resetPageState, clearDrawings, goToPage and
     * the page buttons do nothing until a load callback sets it.
     */
    boolean pageLoaded = false;
    /**
     * True until a controls update has been applied; that first update only records refresh and
     * revert without acting on them. restoreState sets it again.
     */
    boolean firstSync = true;
    /**
     * Page shown, counted from 1 like the shared page number.
     */
    int currentPage = 1;
    float scaleLimit = 10;
    /**
     * Horizontal position as the fraction of the page width that sits at the container's centre;
     * 0.5 is centred.
     */
    float horizontalOffset = 0.5f;
    /**
     * Last seen values of the shared refresh and revert fields; any change, not a particular
     * value, triggers resetPageState or clearDrawings.
     */
    String refreshState = "no";
    String revertState = "no";
    int hideDelay = 3000;
    /**
     * Stroke width as a fraction of the bitmap width, set by setPenColor from each object's
     * weight; 0.005 on a 720 px bitmap is 3.6 px.
     */
    public float strokeWidthRatio = 0.005f;
    Map<DrawObject, Pair> drawnObjects = new HashMap<>();

    /**
     * Closes the latest viewer from another class; an exception, for example when no viewer has
     * been created yet, is logged instead of thrown.
     */
    public static void finishActivity() {
        try {
            activeInstance.finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes a new transparent bitmap for the page just loaded, shows it in photoView and sets up a
     * round-capped stroke pen at 0.005 of the bitmap width, coloured as currentColor names it,
     * with red kept for an unmatched string. bitmapWidth and bitmapHeight must already be positive
     * and currentColor non-null. One second later it calls resetZoom, which sets canDraw.
     */
    public static void createCanvas() {
        drawBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBitmap);
        drawPaint = new Paint();
        drawPaint.setStrokeWidth((bitmapWidth * 0.005F));
        drawPaint.setColor(Color.RED);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setAntiAlias(true);
        photoView.setImageBitmap(drawBitmap);
        if (currentColor.equals(colorRed)) {
            drawPaint.setColor(Color.rgb(255, 0, 10));
        } else if (currentColor.equals(colorGreen)) {
            drawPaint.setColor(Color.rgb(0, 206, 136));
        } else if (currentColor.equals(colorWhite)) {
            drawPaint.setColor(Color.rgb(255, 255, 255));
        } else if (currentColor.equals(colorYellow)) {
            drawPaint.setColor(Color.rgb(255, 195, 0));
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                resetZoom();
            }
        }, 1000);
    }

    /**
     * Hides the status and navigation bars in immersive mode; onWindowFocusChanged reapplies it
     * each time the window regains focus.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Builds a pulse for the reaction icon: the end of each view animation starts the other, so
     * the icon grows and shrinks in a loop, while two 350 ms animators move the participant name's
     * text size between 20 and 24 sp in step. The loop runs until the timer in showReaction
     * detaches the listeners.
     */
    private void initReactionAnimations() {
        reactionText = findViewById(R.id.reaction_id);
        reactionImage = findViewById(R.id.reaction_image);
        enlargeAnimation = AnimationUtils.loadAnimation(this, R.anim.reaction_scale_enlarge);
        shrinkAnimation = AnimationUtils.loadAnimation(this, R.anim.reaction_scale_shrink);

        enlargeListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reactionImage.startAnimation(shrinkAnimation);
                enlargeAnimator.end();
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
                reactionImage.startAnimation(enlargeAnimation);
                shrinkAnimator.end();
                enlargeAnimator.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        enlargeAnimation.setAnimationListener(enlargeListener);
        shrinkAnimation.setAnimationListener(shrinkListener);
        enlargeAnimator = ValueAnimator.ofFloat(20, 24);
        shrinkAnimator = ValueAnimator.ofFloat(24, 20);
        enlargeAnimator.setDuration(350);
        shrinkAnimator.setDuration(350);
        enlargeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                reactionText.setTextSize(animatedValue);
            }
        });
        shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                reactionText.setTextSize(animatedValue);
            }
        });
    }

    /**
     * Returns both views to the fit-to-width scale at the top of the page, pivoting the overlay at
     * its top-left and setting the PDF offset to 0, and then lets drawing and remote controls take
     * effect. It is static so the delayed call in createCanvas can reach it.
     */
    public static void resetZoom() {
        photoView.setScale(baseScale, 0, 0, false);
        pdfView.zoomCenteredTo(baseScale, new PointF(0, 0));
        pdfView.setPositionOffset(0f);
        photoView.invalidate();
        canDraw = true;
    }

    /**
     * Ends the viewer when the shared state asks to close; the streams are shut first so no
     * further updates arrive while finishing.
     */
    public void finishViewer() {
        chatOpening = false;
        closeStreams();
        isClosing = true;
        finish();
    }

    /**
     * Asks the cloud function to end the collaboration for this token, room and session; the reply
     * is not used. The View parameter lets it serve as a click handler, and onBackPressed passes
     * null.
     */
    public void closeCollaborationByButton(View view) {
        CloseCollaboration closeCollaboration = new CloseCollaboration();
        closeCollaboration.setToken(token);
        closeCollaboration.setRoom_id(roomId);
        closeCollaboration.setSession_id(sessionId);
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

    public void hideCollaborationUi() {
    }

    /**
     * Each navigation and zoom button disables all eight before pushing, and pushControls
     * re-enables them when the request returns or fails, which keeps a second press from going out
     * before the first is answered.
     */
    public void disableButtons() {
        downButton.setEnabled(false);
        upButton.setEnabled(false);
        leftButton.setEnabled(false);
        rightButton.setEnabled(false);
        zoomInButton.setEnabled(false);
        zoomOutButton.setEnabled(false);
        previousPageButton.setEnabled(false);
        nextPageButton.setEnabled(false);
    }

    public void enableButtons() {
        downButton.setEnabled(true);
        upButton.setEnabled(true);
        leftButton.setEnabled(true);
        rightButton.setEnabled(true);
        zoomInButton.setEnabled(true);
        zoomOutButton.setEnabled(true);
        previousPageButton.setEnabled(true);
        nextPageButton.setEnabled(true);
    }

    /**
     * Moves the shared view down by a tenth of the scrollable height, capped at 1 (bottom), so
     * 0.95 becomes 1. The page moves only when the stream echoes the update.
     */
    public void goDown(View view) {
        disableButtons();
        showButtonsTemporarily();
        float newScrollRatio = controls.getPdf_scroll_ratio() + 0.1f;
        if (newScrollRatio > 1) {
            newScrollRatio = 1;
        }
        controls.setPdf_scroll_ratio(newScrollRatio);
        pushControls(controls);
    }

    /**
     * Computes where the container's left edge would fall on the scaled page if x dropped by 0.1;
     * if that is not right of the page's left edge, x is clamped so the left edges meet. With a
     * 2430 px page, a 1080 px container and x 0.3: 0.2 × 2430 − 540 = −54, so x becomes 540 / 2430
     * ≈ 0.222. At zoom 1 the page equals the container and x stays 0.5.
     */
    public void goLeft(View view) {
        disableButtons();
        showButtonsTemporarily();
        float newLeftEdge = (controls.getX() - 0.1f) * scaledPageWidth - pdfContainer.getWidth() / 2;
        if (newLeftEdge > 0) {
            controls.setX(controls.getX() - 0.1f);
            pushControls(controls);
        } else {
            float xRatio = ((float) pdfContainer.getWidth() / (float) 2) / (float) scaledPageWidth;
            controls.setX(xRatio);
            pushControls(controls);
        }
    }

    /**
     * Mirror of goLeft: the right edge is the left edge plus the container width, and when it
     * would reach past the page width, x is clamped so the right edges meet, (2430 − 540) / 2430 ≈
     * 0.778 in the goLeft example. At zoom 1 this also gives 0.5.
     */
    public void goRight(View view) {
        disableButtons();
        showButtonsTemporarily();
        float newRightEdge = (controls.getX() + 0.1f) * scaledPageWidth - pdfContainer.getWidth() / 2 + pdfContainer.getWidth();
        if (newRightEdge < scaledPageWidth) {
            controls.setX(controls.getX() + 0.1f);
            pushControls(controls);
        } else {
            float xRatio = ((float) (scaledPageWidth - pdfContainer.getWidth() / (float) 2)) / (float) scaledPageWidth;
            controls.setX(xRatio);
            pushControls(controls);
        }
    }

    /**
     * Moves the shared view up by a tenth of the scrollable height, stopping at 0 (top).
     */
    public void goUp(View view) {
        disableButtons();
        showButtonsTemporarily();
        float newScrollRatio = controls.getPdf_scroll_ratio() - 0.1f;
        if (newScrollRatio < 0) {
            newScrollRatio = 0;
        }
        controls.setPdf_scroll_ratio(newScrollRatio);
        pushControls(controls);
    }

    /**
     * Hides the on-screen controls, except on devices whose brand equals one of the two listed
     * strings, where they stay visible.
     */
    public void hideButtons() {
        if (!(Build.BRAND.equals("RealWear") || Build.BRAND.equals("vuzix"))) {
            downButton.setVisibility(View.INVISIBLE);
            upButton.setVisibility(View.INVISIBLE);
            leftButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.INVISIBLE);
            zoomInButton.setVisibility(View.INVISIBLE);
            zoomOutButton.setVisibility(View.INVISIBLE);
            previousPageButton.setVisibility(View.INVISIBLE);
            nextPageButton.setVisibility(View.INVISIBLE);
            muteButton.setVisibility(View.INVISIBLE);
            chatButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets the local page size, offset and zoom to fit-to-width and empties both draw lists,
     * without moving the views or clearing the bitmap; the controls listener runs it when the
     * shared refresh value changes.
     */
    public void resetPageState() {
        if (pageLoaded) {
            scaledPageWidth = (int) (optimalPageWidth * baseScale);
            scaledPageHeight = (int) (optimalPageHeight * baseScale);
            horizontalOffset = 0.5f;
            zoomRatio = 1;
            drawObjectDataList.clear();
            drawObjects.clear();
        }
    }

    /**
     * Empties the draw lists, clears the bitmap and reapplies zoom 1. Because resetPageState has
     * left zoomRatio at 1, setZoom takes its zoom-in branch and 200 ms later scrolls to the kept
     * scrollRatio with the offset back at 0.5.
     */
    public void clearDrawings() {
        if (pageLoaded) {
            resetPageState();
            drawObjects.removeAll(drawObjects);
            drawObjectDataList.removeAll(drawObjectDataList);
            drawObjects.clear();
            drawObjectDataList.clear();

            clearCanvas();
            photoView.invalidate();
            setZoom(zoomRatio);
        }
    }

    /**
     * Runs for every applied controls update whose hide flag is false.
     */
    public void showPdf() {
        photoView.setVisibility(View.VISIBLE);

    }

    public void showButtons() {
        downButton.setVisibility(View.VISIBLE);
        upButton.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        zoomInButton.setVisibility(View.VISIBLE);
        zoomOutButton.setVisibility(View.VISIBLE);
        previousPageButton.setVisibility(View.VISIBLE);
        nextPageButton.setVisibility(View.VISIBLE);
        chatButton.setVisibility(View.VISIBLE);
        muteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the shared state into the local fields and applies it once the page has rendered;
     * because the fields now equal the controls, an identical later update causes no movement.
     * canDraw stays false until the next resetZoom, and firstSync makes the next update only
     * record refresh and revert.
     */
    public void restoreState() {
        canDraw = false;
        horizontalOffset = controls.getX();
        zoomRatio = controls.getZoom_ratio();
        scrollRatio = controls.getPdf_scroll_ratio();
        currentPage = controls.getPdf_current_page();
        setZoom(zoomRatio);
        setHorizontalScroll(controls.getX());
        setVerticalScroll(controls.getPdf_scroll_ratio());
        firstSync = true;
    }


    /**
     * Repaints from scratch: for each metadata entry in order, the pen takes the entry's colour
     * and weight, then every geometry object with the same id is drawn as the entry's type. An
     * entry with no matching geometry draws nothing, geometry without metadata is skipped, and an
     * id held twice in drawObjects is drawn twice. The draw methods may switch the pen again to
     * the geometry's own colour. Any exception stops the repaint where it is and is logged.
     */
    public void redrawAll() {
        try {
            clearCanvas();
            drawnObjects.clear();
            if (drawObjectDataList != null) {
                for (int i = 0; i < drawObjectDataList.size(); i++) {
                    setPenColor(drawObjectDataList.get(i).color, drawObjectDataList.get(i).weight);
                    for (int j = 0; j < drawObjects.size(); j++) {
                        if (drawObjectDataList.get(i).id.equals(drawObjects.get(j).id)) {
                            if (drawObjectDataList.get(i).type.equals("line")) {
                                drawLine(drawObjects.get(j));
                            } else if (drawObjectDataList.get(i).type.equals("text")) {
                                drawText(drawObjects.get(j));
                            } else if (drawObjectDataList.get(i).type.equals("rectangle")) {
                                drawRectangle(drawObjects.get(j));
                            } else if (drawObjectDataList.get(i).type.equals("ellipse")) {
                                drawEllipse(drawObjects.get(j));
                            } else if (drawObjectDataList.get(i).type.equals("arrow")) {
                                drawArrow(drawObjects.get(j));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pushes the next page with a fresh view, zoom 1, top and centred. No upper bound is checked
     * here; when a page fails to load, loadPage's error handler steps back.
     */
    public void nextPage(View view) {
        showButtonsTemporarily();
        pdfView.getPageCount();
        if (pageLoaded) {
            controls.setPdf_current_page(controls.getPdf_current_page() + 1);
            controls.setZoom_ratio(1f);
            controls.setPdf_scroll_ratio(0f);
            controls.setX(0.5f);
            pushControls(controls);
        }
    }

    /**
     * The first press only shows a hint and opens a two-second window; a second press inside it
     * closes the streams, asks the server to end the collaboration and finishes.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
            closeStreams();
            closeCollaborationByButton(null);
            isClosing = true;
            finish();
            return;
        }

        this.backPressedOnce = true;
        Toast.makeText(this, R.string.second_back, Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Wires up the viewer. The document starts loading before the other extras are read and before
     * the render listener is set; the success notice is posted two seconds after the page loads,
     * by then renderListener is in place. Without extras the viewer reports failure and closes.
     * The controls stream opens at once, the draw streams only after the first render succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        leftApp = false;
        activeInstance = this;
        photoView = (PhotoView) findViewById(R.id.annotation2);
        photoView.bringToFront();
        photoView.setMinimumScale(0.1f);
        photoView.setMaximumScale(10f);
        pdfView = (PDFView) findViewById(R.id.pdfView);
        renderListener = null;
        pdfContainer = (FrameLayout) findViewById(R.id.frameLayout);
        drawObjectDataList = new ArrayList<DrawObjectData>();
        drawObjects = new ArrayList<DrawObject>();
        backPressedOnce = false;
        currentColor = colorYellow;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            fileUri = Uri.parse(extras.getString("uri"));
            loadDocument(fileUri);
            firebasePath = extras.getString("firebasePath");
            token = extras.getString("token");
            userId = extras.getString("userId");
            roomId = extras.getString("roomId");
            sessionId = extras.getString("sessionId");
        } else {
            pushStatus("failed");
            Toast.makeText(this, "File could not be loaded to viewer.", Toast.LENGTH_LONG).show();
            closeStreams();
            isClosing = true;
            finish();
        }
        handler = new Handler();

        pdfContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showButtonsTemporarily();
            }
        });
        // Both views are disabled so touches never pan or zoom them; only the shared controls move
        // the page.
        pdfView.setEnabled(false);
        photoView.setEnabled(false);
        downButton = (ImageButton) findViewById(R.id.down);
        upButton = (ImageButton) findViewById(R.id.up);
        leftButton = (ImageButton) findViewById(R.id.left);
        rightButton = (ImageButton) findViewById(R.id.right);
        zoomInButton = (ImageButton) findViewById(R.id.in);
        zoomOutButton = (ImageButton) findViewById(R.id.out);
        previousPageButton = (ImageButton) findViewById(R.id.prePage);
        nextPageButton = (ImageButton) findViewById(R.id.nextPage);

        // First auto-hide of the controls; any button press restarts it through
        // showButtonsTemporarily.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideButtons();
            }
        }, hideDelay);

        // 1.5^4 = 5.0625, the largest zoom the zoom-in button pushes.
        maxZoom = (float) Math.pow(zoomStep, 4);

        // Updates that arrive before a page is ready still fill controls, which restoreState and
        // the load callbacks later apply, but they move nothing until canDraw is true.
        listenControls(firebasePath + "/controls", token);
        setRenderListener(new PageRenderListener() {
            // Once the first page is visible, success is reported, the annotation streams open and
            // the shared view is applied.
            @Override
            public void onRenderSucceeded() {
                pushStatus("succeeded");
                listenDrawObjects(firebasePath + "/annotations/drawObjects", token);
                listenDrawObjectArrays(firebasePath + "/annotations/arrays/existing_drawObjects", token);
                restoreState();
            }

            // Render failure is reported to the shared status before the viewer closes.
            @Override
            public void onRenderFailed() {
                pushStatus("failed");
                Toast.makeText(PDFActivity.this, "File could not be rendered", Toast.LENGTH_LONG).show();
                closeStreams();
                isClosing = true;
                finish();
            }
        });
        chatMessageView = findViewById(R.id.chatMessage);
        chatBox = findViewById(R.id.chatBox);
        appContext = this;
        initReactionAnimations();
        muteButton = findViewById(R.id.mutePublisher);
        chatButton = findViewById(R.id.chatButton);
        // The mic icon reflects the chat room's shared mute flag, with a black tint.
        muteButton.setImageResource(ChatRoomActivity.publisherMuted ? R.mipmap.ic_mute_mic_foreground : R.mipmap.ic_mic_white_foreground);
        muteButton.setColorFilter(Color.BLACK);
    }

    /**
     * Streams are shut and the PDF view's resources released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        closeStreams();
        pdfView.recycle();
        pdfView.removeAllViews();
    }

    /**
     * Publishes the voice command phrases this screen answers to; any failure is only logged.
     */
    @Override
    public void onResume() {
        super.onResume();
        isClosing = false;
        isActive = true;
        chatOpening = false;
        try {
            ArrayList<String> list = new ArrayList<>();
            list.add(getResources().getString(R.string.end_collaboration));
            list.add(getResources().getString(R.string.zoom_in));
            list.add(getResources().getString(R.string.zoom_out));
            list.add(getResources().getString(R.string.scroll_up));
            list.add(getResources().getString(R.string.scroll_left));
            list.add(getResources().getString(R.string.scroll_right));
            list.add(getResources().getString(R.string.scroll_down));
            list.add(getResources().getString(R.string.toggle_mic));
            list.add(getResources().getString(R.string.open_chat));
            list.add(getResources().getString(R.string.pre_page));
            list.add(getResources().getString(R.string.next_page));
            VoiceHelpBroadcaster.broadcastHelpCommands(list, appContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        chatOpening = false;
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Marks that the user left the app, unless the departure is the chat this viewer is opening.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!chatOpening) {
            leftApp = true;
        }
    }

    /**
     * Immersive mode is reapplied whenever the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * chatOpening is set before the chat starts, so onUserLeaveHint does not record the switch as
     * leaving the app; isClosing is set as well.
     */
    public void openChatActivity(View view) {
        isClosing = true;
        chatOpening = true;
        Intent chatIntent = new Intent(PDFActivity.this, ChatActivity.class);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(chatIntent);

    }

    /**
     * Pushes the previous page with a fresh view. The check uses the local currentPage, which
     * equals the shared page after each applied update, so at page 1 nothing is pushed.
     */
    public void previousPage(View view) {
        showButtonsTemporarily();
        if (pageLoaded) {
            int previousPage = currentPage - 1;
            if (previousPage >= 1) {
                controls.setPdf_current_page(controls.getPdf_current_page() - 1);
                controls.setZoom_ratio(1f);
                controls.setPdf_scroll_ratio(0f);
                controls.setX(0.5f);
                pushControls(controls);
            }
        }
    }

    public void toggleMicrophone(View v) {
        ChatRoomActivity.publisherMuted = !ChatRoomActivity.publisherMuted;
        // The icon below follows publisherMuted, which a publisher made later starts with; a
        // publisher already there has its audio flipped alongside.
        if (ChatRoomActivity.session.getPublisher() != null) {
            ChatRoomActivity.session.getPublisher().setPublishAudio(!ChatRoomActivity.session.getPublisher().getPublishAudio());
        }
        muteButton.setImageResource(ChatRoomActivity.publisherMuted ? R.mipmap.ic_mute_mic_foreground : R.mipmap.ic_mic_white_foreground);
        muteButton.setColorFilter(Color.BLACK);
    }

    /**
     * Multiplies the shared zoom by 1.5 and caps it at maxZoom: 1, 1.5, 2.25, 3.375, 5.0625, then
     * it stays.
     */
    public void zoomIn(View view) {
        disableButtons();
        showButtonsTemporarily();
        float newZoomRatio = controls.getZoom_ratio() * zoomStep;
        if (newZoomRatio > maxZoom) {
            newZoomRatio = maxZoom;
        }
        controls.setZoom_ratio(newZoomRatio);
        pushControls(controls);
    }

    /**
     * Divides the shared zoom by 1.5 with a floor of 1, so 1.5 returns to 1 and this button never
     * goes below fit-to-width.
     */
    public void zoomOut(View view) {
        disableButtons();
        showButtonsTemporarily();
        float newZoomRatio = controls.getZoom_ratio() / zoomStep;
        if (newZoomRatio < 1f) {
            newZoomRatio = 1f;
        }
        controls.setZoom_ratio(newZoomRatio);
        pushControls(controls);
    }

    /**
     * Shows a chat line over the page as a four-second fade from opaque to transparent; an empty
     * message is ignored. Any running animation on both views is cleared first, so a new message
     * restarts the fade, and both views are set invisible right after it starts.
     */
    public static void showChatMessage(String message) {
        if (message.equals("")) {
            return;
        }
        Animation scaleAnimation = AnimationUtils.loadAnimation(appContext, R.anim.scale);
        scaleAnimation.reset();
        chatMessageView.clearAnimation();
        chatBox.clearAnimation();
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(4000);
        animation.setRepeatCount(0);
        animation.setRepeatMode(Animation.REVERSE);
        chatBox.bringToFront();
        chatMessageView.bringToFront();
        chatMessageView.setText(message);
        chatMessageView.startAnimation(animation);
        chatBox.startAnimation(animation);
        chatMessageView.setVisibility(View.INVISIBLE);
        chatBox.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a participant's reaction: "thumb-down" gives the down icon and any other value the up
     * icon. The listeners are reattached because the previous call's timer detached them; after
     * 2.1 s, six 350 ms steps, the loop is stopped and both views are hidden.
     */
    public static void showReaction(String reaction, String participant) {
        if (reaction.equals("thumb-down")) {
            reactionImage.setImageResource(R.drawable.baseline_thumb_down_black_48dp);
        } else {
            reactionImage.setImageResource(R.drawable.baseline_thumb_up_black_48dp);
        }
        reactionText.setText(participant);
        reactionText.setVisibility(View.VISIBLE);
        reactionImage.setVisibility(View.VISIBLE);
        enlargeAnimation.setAnimationListener(enlargeListener);
        shrinkAnimation.setAnimationListener(shrinkListener);
        reactionImage.startAnimation(enlargeAnimation);
        enlargeAnimator.start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                enlargeAnimator.cancel();
                shrinkAnimator.cancel();
                enlargeAnimator.removeAllListeners();
                shrinkAnimator.removeAllListeners();
                enlargeAnimation.setAnimationListener(null);
                shrinkAnimation.setAnimationListener(null);
                reactionImage.setVisibility(View.INVISIBLE);
                reactionText.setVisibility(View.INVISIBLE);
            }
        }, 2100);
    }

    public void setRenderListener(PageRenderListener renderListener) {
        this.renderListener = renderListener;
    }

    /**
     * Shows the controls and restarts the hide timer; clearing every pending callback drops the
     * earlier hide, so the controls stay up for three seconds after the last press.
     */
    public void showButtonsTemporarily() {
        showButtons();
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideButtons();
            }
        }, hideDelay);
    }

    /**
     * Applies a zoom to both views. Zooming in or staying uses a top-centre pivot and, 200 ms
     * later, re-applies the stored vertical and horizontal positions for the new size. Zooming out
     * sets the scale, then 200 ms later calls itself with the same value, which now takes the
     * first branch and restores the positions. The scaled page size is updated before either
     * delayed step runs. With baseScale 1.5, zoom 2.25 scales both views to 3.375.
     */
    public void setZoom(float zoom) {
        if (pageLoaded) {
            if (zoomRatio <= zoom) {
                pdfView.zoomTo(baseScale * zoom);
                zoomRatio = zoom;
                photoView.setScale(baseScale * zoom, pdfContainer.getWidth() / 2, 0, false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVerticalScroll(scrollRatio);
                        setHorizontalScroll(horizontalOffset);
                    }
                }, 200);

            } else {
                pdfView.zoomTo(baseScale * zoom);
                photoView.setScale(baseScale * zoom, 0, pdfContainer.getWidth() / 2, false);
                zoomRatio = zoom;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setZoom(zoomRatio);
                    }
                }, 200);
            }
            scaledPageWidth = (int) (optimalPageWidth * baseScale * zoom);
            scaledPageHeight = (int) (optimalPageHeight * baseScale * zoom);

        }
    }

    /**
     * Moves the page so the point at fraction ratio of its width sits at the container's centre.
     * The PDF is moved to the negative of the page pixel at the container's left edge: ratio 0.5
     * on a 2430 px page in a 1080 px container gives 1215 − 540 = 675, so x offset −675. The
     * overlay scrolls by (ratio − 0.5) × container width × zoom: 0 when centred, 486 px for ratio
     * 0.7 at zoom 2.25.
     */
    public void setHorizontalScroll(float ratio) {
        if (pageLoaded) {
            float xOffset = scaledPageWidth * ratio - pdfContainer.getWidth() / 2;
            pdfView.moveTo(-xOffset, pdfView.getCurrentYOffset(), true);
            float scrollTo = (ratio - 0.5f) * pdfContainer.getWidth() * zoomRatio;
            photoView.scrollTo(Math.round(scrollTo), photoView.getScrollY());
            horizontalOffset = ratio;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pdfView.zoomWithAnimation(pdfView.getZoom());
                }
            }, 500);
        }
    }

    /**
     * Draws text with its baseline starting at (x1, y1) as fractions of the bitmap; the size is
     * weight × bitmap height, so 0.03 on a 960 px bitmap gives 28.8 px. Only a colour change
     * switches the pen here, and that switch also takes the text's weight as the stroke ratio for
     * later objects. Filling keeps the glyphs solid.
     */
    public void drawText(DrawObject drawObject) {
        if (!drawObject.color.equals(currentColor)) {
            setPenColor(drawObject.color, drawObject.weight);
        }
        drawPaint.setStyle(Paint.Style.FILL);
        float x = drawObject.x1 * drawCanvas.getWidth();
        float y = drawObject.y1 * drawCanvas.getHeight();
        String text = drawObject.text;
        drawPaint.setStrokeWidth(0);
        drawPaint.setTextSize(drawObject.weight * bitmapHeight);
        drawCanvas.drawText(text, x, y, drawPaint);
        photoView.invalidate();
        // The style and the stroke width are put back so later shapes are outlined at the pen's
        // width rather than filled or drawn as hairlines.
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeWidth(strokeWidthRatio * bitmapWidth);
    }

    /**
     * (x1, y1) is the top-left corner and width and height are fractions of the bitmap, so x1 0.1
     * with width 0.5 on 720 px spans 72 to 432 px.
     */
    public void drawRectangle(DrawObject drawObject) {
        if (!drawObject.color.equals(currentColor) || drawObject.weight != strokeWidthRatio) {
            setPenColor(drawObject.color, drawObject.weight);
        }
        float left = drawObject.x1 * drawCanvas.getWidth();
        float top = drawObject.y1 * drawCanvas.getHeight();
        float width = drawObject.width * drawCanvas.getWidth();
        float height = drawObject.height * drawCanvas.getHeight();
        drawCanvas.drawRect(left, top, left + width, top + height, drawPaint);
        photoView.invalidate();
    }

    /**
     * Switches to a page counted from 1 by loading index page − 1. The draw lists and bitmap are
     * cleared now because annotations belong to one page, and loadPage's callback clears them
     * again and makes a new canvas once the page arrives.
     */
    public void goToPage(int page) {
        if (pageLoaded) {
            loadPage(page - 1);
            drawObjects.removeAll(drawObjects);
            drawObjectDataList.removeAll(drawObjectDataList);
            clearCanvas();
        }
    }

    /**
     * Draws a line between two fractional points, switching the pen when either the colour or the
     * width ratio differs. drawLine strokes at the pen width whatever the paint style, and the
     * style is set back to STROKE afterwards for the shape methods.
     */
    public void drawLine(DrawObject drawLine) {
        if (!drawLine.color.equals(currentColor)) {
            setPenColor(drawLine.color, drawLine.weight);
        }
        if (drawLine.weight != strokeWidthRatio) {
            setPenColor(drawLine.color, drawLine.weight);
        }

        float x1 = drawLine.x1 * drawCanvas.getWidth();
        float y1 = drawLine.y1 * drawCanvas.getHeight();
        float x2 = drawLine.x2 * drawCanvas.getWidth();
        float y2 = drawLine.y2 * drawCanvas.getHeight();
        drawPaint.setStyle(Paint.Style.FILL);
        if (x1 == x2 && y1 == y2) {
            // A line without length is drawn as a dot
            float d = drawCanvas.getWidth() * strokeWidthRatio;
            // Width 0 with FILL makes a solid disc whose diameter d equals the stroke width, 3.6
            // px at 0.005 on a 720 px bitmap; the width is restored right after.
            drawPaint.setStrokeWidth(0);
            drawCanvas.drawCircle(x2, y2, d / 2.0F, drawPaint);
            drawPaint.setStrokeWidth((bitmapWidth * strokeWidthRatio));
        } else {
            drawCanvas.drawLine(x1, y1, x2, y2, drawPaint);
        }
        drawPaint.setStyle(Paint.Style.STROKE);
        photoView.invalidate();
    }

    /**
     * Sets the PDF's position offset to ratio and scrolls the overlay by that fraction of the page
     * height beyond the container: a 3000 px page in an 1800 px container at 0.5 scrolls 600 px. A
     * page shorter than the container gives a negative scroll.
     */
    public void setVerticalScroll(float ratio) {
        if (pageLoaded) {
            pdfView.setPositionOffset(ratio);
            photoView.scrollTo(photoView.getScrollX(), (int) ((scaledPageHeight - pdfContainer.getHeight()) * ratio));
            scrollRatio = ratio;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pdfView.zoomWithAnimation(pdfView.getZoom());
                }
            }, 500);
        }
    }

    /**
     * Opens the document showing only its first page. On load it derives the fit-to-width scale
     * and page sizes, sizes the bitmap to the page and makes a canvas. After one second it applies
     * the shared view if the shown page number equals currentPage, or else loads the shared page;
     * after two seconds it reports success to renderListener. A load error goes to onRenderFailed,
     * and exceptions from setup are only logged.
     */
    public void loadDocument(Uri uri) {
        try {
            pageLoaded = false;
            PDFView.Configurator configurator = pdfView.fromUri(uri);
            configurator
                    .enableAnnotationRendering(true)
                    .swipeHorizontal(false)
                    .enableDoubletap(false)
                    .defaultPage(0)
                    .pages(new int[]{0})
                    .enableSwipe(true)
                    .password((String) null)
                    .scrollHandle((ScrollHandle) null)
                    .onError(new OnErrorListener() {
                        @Override
                        public void onError(Throwable t) {
                            if (renderListener != null) {
                                renderListener.onRenderFailed();
                            }
                        }
                    })
                    .onLoad(new OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int page) {
                            optimalPageWidth = (int) pdfView.getOptimalPageWidth();
                            optimalPageHeight = (int) pdfView.getOptimalPageHeight();
                            // A 1080 px container over a 720 px page gives baseScale 1.5, so at
                            // zoom 1 the scaled width equals the container width.
                            baseScale = (float) pdfContainer.getWidth() * 1.0f / (float) pdfView.getOptimalPageWidth();
                            scaledPageWidth = (int) (pdfView.getOptimalPageWidth() * baseScale);
                            scaledPageHeight = (int) (pdfView.getOptimalPageHeight() * baseScale);
                            bitmapWidth = optimalPageWidth;
                            bitmapHeight = optimalPageHeight;
                            pixelsPerUnit = scaledPageWidth / scaleLimit;
                            pageLoaded = true;
                            createCanvas();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentPage == pdfView.getCurrentPage()) {
                                        setZoom(controls.getZoom_ratio());
                                        setHorizontalScroll(controls.getX());
                                        setVerticalScroll(controls.getPdf_scroll_ratio());
                                    } else {
                                        goToPage(controls.getPdf_current_page());
                                    }
                                }
                            }, 1000);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (renderListener != null) {
                                        renderListener.onRenderSucceeded();
                                    }
                                }
                            }, 2000);
                        }
                    })
                    .load();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each stream is checked for null because the draw streams open only after a successful
     * render, so an early close finds them unset.
     */
    public void closeStreams() {
        if (controlsSse != null) {
            controlsSse.close();
        }
        if (drawObjectsSse != null) {
            drawObjectsSse.close();
        }
        if (existingDrawObjectsSse != null) {
            existingDrawObjectsSse.close();
        }
    }

    /**
     * Replaces the shown page with the one at 0-based index page: the PDF view is recycled and
     * reopened from fileUri with that single page. On load it recomputes the sizes, clears the old
     * drawings and view state, makes a fresh canvas, which schedules resetZoom, and applies the
     * shared controls after one second.
     */
    public void loadPage(int page) {
        try {
            pageLoaded = false;
            pdfView.recycle();
            PDFView.Configurator configurator = pdfView.fromUri(fileUri);
            configurator
                    .enableAnnotationRendering(true)
                    .swipeHorizontal(false)
                    .enableDoubletap(false)
                    .pages(new int[]{page})
                    .onError(new OnErrorListener() {
                        @Override
                        public void onError(Throwable t) {
                            Toast.makeText(PDFActivity.this, "" + getString(R.string.page_error), Toast.LENGTH_SHORT).show();
                            int newPage;
                            // On a load error the viewer steps back one page, which is clamped at
                            // 0, and pushes a reset view so the other participants follow. The
                            // shared page number counts from 1. The first page has none before it
                            // to step back to.
                            if (page < 0) {
                                loadPage(0);
                                newPage = 0;
                            } else if (page == 0) {
                                newPage = 0;
                            } else {
                                loadPage(page - 1);
                                newPage = page - 1;
                            }
                            // newPage is an index, so adding 1 converts it back: if index 5 fails,
                            // index 4 is loaded and shared page 5 is pushed with a fresh view.
                            controls.setPdf_current_page(newPage + 1);
                            controls.setZoom_ratio(1f);
                            controls.setPdf_scroll_ratio(0f);
                            controls.setX(0.5f);
                            pushControls(controls);
                        }
                    })
                    .onLoad(new OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int page) {
                            optimalPageWidth = (int) pdfView.getOptimalPageWidth();
                            optimalPageHeight = (int) pdfView.getOptimalPageHeight();
                            baseScale = (float) pdfContainer.getWidth() * 1.0f / (float) pdfView.getOptimalPageWidth();
                            scaledPageWidth = (int) (pdfView.getOptimalPageWidth() * baseScale);
                            scaledPageHeight = (int) (pdfView.getOptimalPageHeight() * baseScale);
                            bitmapWidth = optimalPageWidth;
                            bitmapHeight = optimalPageHeight;
                            pixelsPerUnit = scaledPageWidth / scaleLimit;
                            pageLoaded = true;
                            clearDrawings();
                            createCanvas();
                            // clearDrawings has reset the local view, so the shared one is applied.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setZoom(controls.getZoom_ratio());
                                    setHorizontalScroll(controls.getX());
                                    setVerticalScroll(controls.getPdf_scroll_ratio());
                                }
                            }, 1000);
                        }

                    })
                    .load();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Streams the ordered metadata array of the objects on this page. Each message replaces
     * drawObjectDataList, and null data at the root empties it; the bitmap is then repainted if
     * drawing is allowed. A parse error leaves the list as far as it got.
     */
    private void listenDrawObjectArrays(String path, String authToken) {
        OkSse okSse = new OkSse();
        Gson gson = new GsonBuilder().create();
        Request request = FirebaseStreamRequest.buildStreamRequest(path, authToken);
        existingDrawObjectsSse = okSse.newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                // Keep-alive events carry no data and are skipped.
                if (!event.equals("keep-alive") && message != null) {
                    // The list is changed on the UI thread, where redrawAll reads it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Null data at the root path means the array was removed.
                                if (!message.equals("{\"path\":\"/\",\"data\":null}")) {
                                    JSONArray jsonArray = new JSONObject(message).getJSONArray("data");
                                    drawObjectDataList.clear();
                                    if (jsonArray.length() > 0) {
                                        if (jsonArray.length() > 1) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject jsonObjectData = jsonArray.getJSONObject(i);
                                                final DrawObjectData drawObjectData = gson.fromJson(jsonObjectData.toString(), DrawObjectData.class);
                                                drawObjectDataList.add(drawObjectData);
                                            }
                                        } else if (jsonArray.length() == 1) {
                                            JSONObject jsonObjectData = jsonArray.getJSONObject(0);
                                            final DrawObjectData drawObjectData = gson.fromJson(jsonObjectData.toString(), DrawObjectData.class);
                                            drawObjectDataList.add(drawObjectData);
                                        }
                                    }
                                } else {
                                    drawObjectDataList.clear();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (canDraw) redrawAll();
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

            // Both draw streams return false here, telling OkSse not to reconnect after an error,
            // while the controls stream returns true.
            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response response) {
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
     * Point 1 is the tail, point 2 the tip and points 3 and 4 the ends of the head, all as
     * fractions of the bitmap; the head's shape is fully given by the object, nothing is computed
     * here. The pen is switched if the colour or the width ratio differs.
     */
    public void drawArrow(DrawObject drawObject) {
        if (!drawObject.color.equals(currentColor) || drawObject.weight != strokeWidthRatio) {
            setPenColor(drawObject.color, drawObject.weight);
        }
        float s0x = drawObject.x1 * drawCanvas.getWidth();
        float e0x = drawObject.x2 * drawCanvas.getWidth();
        float e1x = drawObject.x3 * drawCanvas.getWidth();
        float e2x = drawObject.x4 * drawCanvas.getWidth();

        float s0y = drawObject.y1 * drawCanvas.getHeight();
        float e0y = drawObject.y2 * drawCanvas.getHeight();
        float e1y = drawObject.y3 * drawCanvas.getHeight();
        float e2y = drawObject.y4 * drawCanvas.getHeight();

        // Shaft, then the two head strokes from the tip
        drawCanvas.drawLine(s0x, s0y, e0x, e0y, drawPaint);
        drawCanvas.drawLine(e0x, e0y, e1x, e1y, drawPaint);
        drawCanvas.drawLine(e0x, e0y, e2x, e2y, drawPaint);
        photoView.invalidate();
    }

    /**
     * Unlike the rectangle, (x1, y1) is the centre and the bounding box spans width and height
     * around it, so centre 0.5 with width 0.2 on 720 px covers 288 to 432 px.
     */
    public void drawEllipse(DrawObject drawObject) {
        if (!drawObject.color.equals(currentColor) || drawObject.weight != strokeWidthRatio) {
            setPenColor(drawObject.color, drawObject.weight);
        }
        float cx = drawObject.x1 * drawCanvas.getWidth();
        float cy = drawObject.y1 * drawCanvas.getHeight();
        float width = drawObject.width * drawCanvas.getWidth();
        float height = drawObject.height * drawCanvas.getHeight();

        RectF ellipse = new RectF();
        ellipse.left = cx - (width / 2);
        ellipse.top = cy - (height / 2);
        ellipse.right = cx + (width / 2);
        ellipse.bottom = cy + (height / 2);
        drawCanvas.drawOval(ellipse, drawPaint);
        photoView.invalidate();
    }

    /**
     * Sets the pen's style, width and colour and records the colour and weight, which later draw
     * calls compare against. weight becomes the stroke ratio kept for the following objects: 0.01
     * on a 720 px bitmap is 7.2 px. An unmatched colour string still becomes currentColor but
     * leaves the paint colour as it was.
     */
    public void setPenColor(String color, float weight) {
        strokeWidthRatio = weight;
        drawPaint.setStyle(Paint.Style.STROKE);
        currentColor = color;
        drawPaint.setStrokeWidth(strokeWidthRatio * bitmapWidth);
        if (color.equals(colorRed)) {
            drawPaint.setColor(Color.rgb(255, 0, 10));
        } else if (color.equals(colorGreen)) {
            drawPaint.setColor(Color.rgb(0, 206, 136));
        } else if (color.equals(colorWhite)) {
            drawPaint.setColor(Color.rgb(255, 255, 255));
        } else if (color.equals(colorYellow)) {
            drawPaint.setColor(Color.rgb(255, 195, 0));
        }
    }

    /**
     * The CLEAR mode sets every pixel transparent so the PDF shows through; a canvas that does not
     * exist yet before the first load ends up in the catch.
     */
    public void clearCanvas() {
        try {
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Streams draw-object geometry for the page. Each message is parsed on the stream's thread,
     * and each object is appended and, if drawing is allowed, painted on the UI thread in its own
     * colour. Nothing removes duplicates, so an object sent twice is stored and drawn twice. Null
     * data at the root is ignored here, unlike the array stream, and data that is not a JSON
     * object raises a JSONException that is only logged.
     */
    private void listenDrawObjects(String path, String authToken) {
        OkSse okSse = new OkSse();
        Request request = FirebaseStreamRequest.buildStreamRequest(path, authToken);
        Gson gson = new GsonBuilder().create();
        class ServerSentEventListener implements ServerSentEvent.Listener {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                if (!event.equals("keep-alive") && message != null) {
                    try {
                        if (!message.equals("{\"path\":\"/\",\"data\":null}")) {
                            JSONObject jsonObject = new JSONObject(message).getJSONObject("data");
                            Iterator<String> keysIterator = jsonObject.keys();
                            // Without an "id" the payload is a map of several draw objects
                            if (!jsonObject.has("id")) {
                                while (keysIterator.hasNext()) {
                                    JSONObject jsonObjectData = jsonObject.getJSONObject(keysIterator.next());
                                    final DrawObject drawObject = gson.fromJson(jsonObjectData.toString(), DrawObject.class);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            drawObjects.add(drawObject);
                                            if (canDraw) {
                                                // An object with an unknown type stays in the list
                                                // but is not drawn.
                                                if (drawObject.type.equals("line")) {
                                                    drawLine(drawObject);
                                                } else if (drawObject.type.equals("text")) {
                                                    drawText(drawObject);
                                                } else if (drawObject.type.equals("rectangle")) {
                                                    drawRectangle(drawObject);
                                                } else if (drawObject.type.equals("ellipse")) {
                                                    drawEllipse(drawObject);
                                                } else if (drawObject.type.equals("arrow")) {
                                                    drawArrow(drawObject);
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                final DrawObject drawObject = gson.fromJson(jsonObject.toString(), DrawObject.class);
                                if (drawObject != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            drawObjects.add(drawObject);
                                            if (canDraw) {
                                                if (drawObject.type.equals("line")) {
                                                    drawLine(drawObject);
                                                } else if (drawObject.type.equals("text")) {
                                                    drawText(drawObject);
                                                } else if (drawObject.type.equals("rectangle")) {
                                                    drawRectangle(drawObject);
                                                } else if (drawObject.type.equals("ellipse")) {
                                                    drawEllipse(drawObject);
                                                } else if (drawObject.type.equals("arrow")) {
                                                    drawArrow(drawObject);
                                                }
                                            }
                                        }
                                    });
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
            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                return true;
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response response) {
                return false;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                return null;
            }
        }
        drawObjectsSse = okSse.newServerSentEvent(request, new ServerSentEventListener());
    }

    /**
     * Opens the stream of shared view state. Defaults of zoom 1, page ratio 0, x 0.5 and refresh
     * and revert "no" are set first, so the local state starts matching refreshState and
     * revertState before any update.
     */
    private void listenControls(String path, String authToken) {
        OkSse okSse = new OkSse();
        Request request = FirebaseStreamRequest.buildStreamRequest(path, authToken);
        controls.setRefresh("");
        controls.setRevert("");
        controls.setZoom_ratio(1);
        controls.setPage_ratio(0);
        controls.setX(0.5f);
        controls.setRefresh("no");
        controls.setRevert("no");
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Updates are parsed into the existing controls instance
        gsonBuilder.registerTypeAdapter(CollaborationControls.class, new InstanceCreator<CollaborationControls>() {
            @Override
            public CollaborationControls createInstance(Type type) {
                // Because parsing fills this existing object, fields missing from an update keep
                // their earlier values, so a partial update changes only the fields it names.
                return controls;
            }
        });
        Gson gson = gsonBuilder.create();
        controlsSse = okSse.newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override
            public void onOpen(ServerSentEvent sse, okhttp3.Response response) {
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                // A close at path /close with data true ends the viewer before any other parsing.
                if (message.equals("{\"path\":\"/close\",\"data\":true}")) {
                    finishViewer();
                    return;
                }
                try {
                    if (!event.equals("keep-alive") && message != null) {
                        // Updates whose data is not a JSON object, such as a single value at a
                        // child path, throw JSONException and are dropped.
                        JSONObject jsonObject = new JSONObject(message).getJSONObject("data");
                        if (jsonObject != null) {
                            // The controls are parsed and applied on the UI thread, where the
                            // buttons edit and push them.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    controls = gson.fromJson(jsonObject.toString(), CollaborationControls.class);
                                    if (controls != null) {
                                        if (controls.close) {
                                            finishViewer();
                                        } else {
                                            // Updates that arrive while canDraw is false change
                                            // controls but move nothing; restoreState or the page
                                            // load callbacks apply them later.
                                            if (canDraw) {
                                                // A page change first copies the remote zoom,
                                                // offset and scroll into the local fields, so the
                                                // comparisons below find no difference and
                                                // goToPage's load callback applies the shared view
                                                // instead.
                                                if (currentPage != controls.getPdf_current_page()) {
                                                    horizontalOffset = controls.getX();
                                                    zoomRatio = controls.getZoom_ratio();
                                                    scrollRatio = controls.getPdf_scroll_ratio();
                                                    goToPage(controls.getPdf_current_page());
                                                    currentPage = controls.getPdf_current_page();
                                                }
                                                // Zoom is applied before the positions because
                                                // setZoom updates the scaled page size that both
                                                // scroll setters use.
                                                if (zoomRatio != controls.getZoom_ratio()) {
                                                    setZoom(controls.getZoom_ratio());
                                                }
                                                if (horizontalOffset != controls.getX()) {
                                                    setHorizontalScroll(controls.getX());
                                                }
                                                if (scrollRatio != controls.getPdf_scroll_ratio()) {
                                                    setVerticalScroll(controls.getPdf_scroll_ratio());
                                                }
                                                // On the first update after a sync starts, the new
                                                // refresh and revert values are only recorded.
                                                if (!refreshState.equals(controls.refresh)) {
                                                    if (!firstSync) resetPageState();
                                                    refreshState = controls.refresh;
                                                }
                                                if (!revertState.equals(controls.revert)) {
                                                    if (!firstSync) clearDrawings();
                                                    revertState = controls.revert;
                                                }
                                                // A false hide flag makes the annotation overlay
                                                // visible.
                                                if (controls.hide) {
                                                    hideCollaborationUi();
                                                } else {
                                                    showPdf();
                                                }
                                                if (firstSync) {
                                                    firstSync = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, okhttp3.Response response) {
                return true;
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
     * Sends the whole controls object to the shared path. Nothing is applied locally; the page
     * moves when the stream delivers the update back. The buttons are re-enabled on a body, an
     * error body or a failure.
     */
    public void pushControls(CollaborationControls controls) {
        CollaborationService.getService("RTDatabase").updateControls(firebasePath, token, controls).enqueue(new Callback<CollaborationControls>() {
            @Override
            public void onResponse(Call<CollaborationControls> call, Response<CollaborationControls> response) {
                if (response.body() != null) {
                    enableButtons();
                } else if (response.errorBody() != null) {
                    enableButtons();
                }
            }

            @Override
            public void onFailure(Call<CollaborationControls> call, Throwable t) {
                enableButtons();
            }
        });
    }

    /**
     * Writes this user's viewer status, "succeeded" or "failed" from this class, under the shared
     * path; the reply is not used.
     */
    public void pushStatus(String status) {
        CollaborationStatus tempStatus = new CollaborationStatus();
        tempStatus.setStatus(status);
        CollaborationService.getService("RTDatabase").updateStatus(firebasePath, userId, token, tempStatus).enqueue(new Callback<CollaborationStatus>() {
            @Override
            public void onResponse(Call<CollaborationStatus> call, Response<CollaborationStatus> response) {
                if (response.body() != null) {
                    response.body().toString();
                } else {
                    response.errorBody();
                }
            }

            @Override
            public void onFailure(Call<CollaborationStatus> call, Throwable t) {
            }
        });
    }
}
