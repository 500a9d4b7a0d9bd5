/*
 * Runs the video call on the OpenTok session whose key, id and token SessionInfo holds after a
 * room is joined. The screen first hands over the publisher container, the pager with its click
 * listener, and the message views. Then join() connects, onConnected builds and publishes a camera
 * publisher, and each stream the session reports becomes a subscriber shown in its own FrameLayout
 * page. The subscribers map and the pages list grow and shrink together, so one pager position
 * indexes both, and currentSubscriberKey follows the selected page. Chat lines typed here go to
 * the room's session log, and displayMessage shows a line over the video.
 */
package com.lanrara.vsight.remoteapp.classes;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrara.vsight.capture.CameraCapturer;
import com.lanrara.vsight.capture.SubscriberView;
import com.lanrara.vsight.remoteapp.activities.ChatRoomActivity;
import com.lanrara.vsight.remoteapp.classes.CloudFunctions.ApiFactory;
import com.lanrara.vsight.remoteapp.model.LogResponse;
import com.lanrara.vsight.remoteapp.services.ClearNotificationService;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The video call of the call screen: it joins the OpenTok session of the room, publishes the
 * camera and shows each remote participant as a page of the participant pager.
 */
public class ChatSession implements Session.SessionListener, PublisherKit.PublisherListener, SubscriberKit.SubscriberListener {
    /** The publisher uses this app's CameraCapturer, which the camera controls drive. */
    public static boolean useCustomCapturer = true;
    /**
     * Static, so it is shared beyond this object: onConnected sets it on each connection, and
     * onResume and getPublisher read it.
     */
    public static Publisher publisher;

    /**
     * Each received stream's id maps to true, meaning audio starts on; onStreamDropped removes the
     * entry.
     */
    public final Map<String, Boolean> subscriberAudioStates = new HashMap<>();
    public String currentSubscriberKey;

    private final ChatRoomActivity activity;
    private final Handler handler = new Handler();
    /**
     * Keyed by stream id in arrival order, which matches the order of pages because
     * onStreamReceived appends to both and onStreamDropped removes from both; onPageSelected
     * depends on this match.
     */
    private final LinkedHashMap<String, SubscriberView> subscribers = new LinkedHashMap<>();
    private final List<FrameLayout> pages = new ArrayList<>();
    private Session session;
    private ViewGroup publisherViewContainer;
    private ViewPager subscriberPager;
    private View.OnClickListener subscriberClickListener;
    private TextView messageView;
    private ScrollView messageScroller;

    /**
     * Serves the FrameLayouts in pages directly, with each page being its own key object, which is
     * why isViewFromObject compares identity.
     */
    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // Returning POSITION_NONE makes the pager rebuild every page on each notifyDataSetChanged,
        // so removing a middle page does not leave old views at shifted positions.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    };

    public ChatSession(ChatRoomActivity activity) {
        this.activity = activity;
    }

    public void setPublisherViewContainer(ViewGroup container) {
        publisherViewContainer = container;
    }

    public void setSubscriberPager(ViewPager pager, View.OnClickListener clickListener) {
        subscriberPager = pager;
        subscriberClickListener = clickListener;
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Copies the keys into a list to index them by position. For example, if streams
                // A, B and C arrived in that order, selecting page 1 sets the key to B.
                currentSubscriberKey = new ArrayList<>(subscribers.keySet()).get(position);
            }
        });
    }

    public void setMessageViews(TextView messageView, ScrollView scroller) {
        this.messageView = messageView;
        this.messageScroller = scroller;
    }

    public void join() {
        SessionInfo info = SessionInfo.getInstance();
        // The key, session id and token come from the join-room response, so SessionInfo must
        // already hold one. A new Session is built on each call, which gives restart a fresh
        // connection.
        session = new Session.Builder(activity, info.getOtApiKey(), info.getOtSession()).build();
        session.setSessionListener(this);
        session.connect(info.getOtToken());
    }

    public void restart() {
        // Disconnecting first lets onDisconnected clear the old subscribers and pages before the
        // new session reports its streams.
        disconnect();
        join();
    }

    public void disconnect() {
        if (session != null) {
            session.disconnect();
        }
    }

    /** Starts the camera again if it was stopped while the screen was away. */
    public void onResume() {
        // Only the capturer is resumed, and only when its capture has stopped.
        if (publisher != null && !publisher.getCapturer().isCaptureStarted()) {
            publisher.getCapturer().onResume();
        }
    }

    public void publish(Publisher newPublisher) {
        session.publish(newPublisher);
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public Map<String, SubscriberView> getSubscribers() {
        return subscribers;
    }

    public SubscriberView getSubscriber() {
        // Null until the first stream arrives, and again after the last one drops.
        return currentSubscriberKey == null ? null : subscribers.get(currentSubscriberKey);
    }

    public ViewGroup getSubscriberContainer() {
        int index = getCurrentIndex();
        // The index guard covers the pager reporting item 0 while no pages exist: 0 < 0 fails, so
        // the result is null.
        return index < pages.size() ? pages.get(index) : null;
    }

    public int getCurrentIndex() {
        return subscriberPager.getCurrentItem();
    }

    /** A chat line typed in the call goes to the session's log like a line from the chat screen. */
    public void sendChatMessage(String message) {
        SessionInfo info = SessionInfo.getInstance();
        // Posts to the same log as the chat screen, with the user's name as owner and a server
        // timestamp. The reply is ignored, and a failure is only logged.
        ApiFactory.createService("RTDatabase").postSessionLog(info.getAccountId(), info.getCurrentRoom().getRoomId(),
                info.getCurrentRoom().getSessionId(), info.getToken(), new SessionLog(message)).enqueue(new Callback<LogResponse>() {
            @Override
            public void onResponse(Call<LogResponse> call, Response<LogResponse> response) {
            }

            @Override
            public void onFailure(Call<LogResponse> call, Throwable t) {
                Log.i("ChatSession", "chat line not sent: " + t.getMessage());
            }
        });
    }

    /** Shows a chat line over the video for five seconds. */
    public void displayMessage(String owner, String message) {
        messageView.setText(owner + ": " + message);
        messageView.setVisibility(View.VISIBLE);
        messageScroller.fullScroll(View.FOCUS_DOWN);
        // Drops the pending hide so the newest line gets its full five seconds. For lines at 0 s
        // and 3 s, the text hides at 8 s, not 5 s.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> messageView.setVisibility(View.INVISIBLE), 5000);
    }

    @Override
    public void onConnected(Session session) {
        // The camera runs through CameraCapturer at HIGH resolution and 30 fps. Audio follows the
        // static publisherMuted flag of the call screen.
        publisher = new Publisher.Builder(activity).name(SessionInfo.getInstance().getUserName())
                .capturer(new CameraCapturer(activity, Publisher.CameraCaptureResolution.HIGH, Publisher.CameraCaptureFrameRate.FPS_30))
                .build();
        publisher.setPublisherListener(this);
        publisher.setPublishAudio(!ChatRoomActivity.publisherMuted);
        publisherViewContainer.addView(publisher.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        session.publish(publisher);
    }

    @Override
    public void onDisconnected(Session session) {
        // Removes the camera view only while it is still inside this container.
        if (publisher != null && publisher.getView().getParent() == publisherViewContainer) {
            publisherViewContainer.removeView(publisher.getView());
        }
        // All subscriber state is reset together so the map, the pages and the selected key stay
        // in step; the notify makes the pager drop every page.
        subscribers.clear();
        pages.clear();
        currentSubscriberKey = null;
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        SubscriberView subscriber = new SubscriberView(activity, stream);
        subscriber.setSubscriberListener(this);
        subscriber.getView().setOnClickListener(subscriberClickListener);
        FrameLayout page = new FrameLayout(activity);
        page.addView(subscriber.getView());
        subscribers.put(stream.getStreamId(), subscriber);
        subscriberAudioStates.put(stream.getStreamId(), true);
        pages.add(page);
        // Only the first stream becomes current; later streams do not change the selection.
        if (currentSubscriberKey == null) {
            currentSubscriberKey = stream.getStreamId();
        }
        pagerAdapter.notifyDataSetChanged();
        // The spinner stays up until this subscriber's onConnected or onError hides it.
        activity.getLoadingSpinner().setVisibility(View.VISIBLE);
        session.subscribe(subscriber);
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        SubscriberView subscriber = subscribers.remove(stream.getStreamId());
        if (subscriber == null) {
            return;
        }
        session.unsubscribe(subscriber);
        // The page is found as the parent of the subscriber's view, because onStreamReceived put
        // each view into its own FrameLayout.
        pages.remove((View) subscriber.getView().getParent());
        subscriberAudioStates.remove(stream.getStreamId());
        if (stream.getStreamId().equals(currentSubscriberKey)) {
            // When the viewed stream drops, the selection falls back to the earliest remaining
            // stream, or to null if none remain.
            currentSubscriberKey = subscribers.isEmpty() ? null : subscribers.keySet().iterator().next();
        }
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onError(Session session, OpentokError error) {
        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /** The call is live once the camera's stream exists: the remote side learns its controls. */
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        // Runs once the camera's own stream exists, so the remote side receives the camera
        // controls only after the call is actually live.
        ChatRoomActivity.publishCameraControls();
        activity.startService(new Intent(activity, ClearNotificationService.class));
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError error) {
        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(SubscriberKit subscriber) {
        activity.getLoadingSpinner().setVisibility(View.GONE);
    }

    @Override
    public void onDisconnected(SubscriberKit subscriber) {
    }

    @Override
    public void onError(SubscriberKit subscriber, OpentokError error) {
        activity.getLoadingSpinner().setVisibility(View.GONE);
        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
    }
}
