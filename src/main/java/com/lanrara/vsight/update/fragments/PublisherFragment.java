/*
 * Inflates the own-video controls and forwards each button to the host activity. onAttach casts
 * the context, so the host must implement PublisherListener. showPublisherControls shows the panel
 * and schedules it to hide after HIDE_DELAY. After each toggle, the mute icon is read back from
 * the call's static session state.
 */
package com.lanrara.vsight.update.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lanrara.vsight.remoteapp.activities.ChatRoomActivity;
import com.vsight.mobildoctor.R;

/**
 * The call's own-camera controls: microphone, snapshot, zoom, flash, camera swap, chat, AR and
 * end call. They show on a tap on the video and hide again after five seconds.
 */
public class PublisherFragment extends Fragment {
    /**
     * Milliseconds the controls stay up after the last call to showPublisherControls.
     */
    private static final int HIDE_DELAY = 5000;
    /**
     * Bound to the looper of the thread that creates the fragment; it posts the delayed hide.
     */
    private final Handler handler = new Handler();
    private PublisherListener listener;
    private View controls;
    private ImageButton muteButton;

    public interface PublisherListener {
        void onTogglePublisherAudio();

        void onTakeSnapshot();

        void onZoomIn();

        void onZoomOut();

        void onToggleFlash();

        void onSwapCamera();

        void onOpenChat();

        void onOpenAr();

        void onEndCall();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement PublisherListener fails here with a ClassCastException.
        listener = (PublisherListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_publisher, container, false);
        controls = root.findViewById(R.id.publisher_controls);
        muteButton = (ImageButton) root.findViewById(R.id.mutePublisher);
        muteButton.setOnClickListener(v -> {
            listener.onTogglePublisherAudio();
            // Refreshes the icon after the listener has toggled the microphone, so the icon shows
            // the new state.
            initPublisherUI();
        });
        root.findViewById(R.id.snapshot).setOnClickListener(v -> listener.onTakeSnapshot());
        root.findViewById(R.id.zoomIn).setOnClickListener(v -> listener.onZoomIn());
        root.findViewById(R.id.zoomOut).setOnClickListener(v -> listener.onZoomOut());
        root.findViewById(R.id.flash).setOnClickListener(v -> listener.onToggleFlash());
        root.findViewById(R.id.swapCamera).setOnClickListener(v -> listener.onSwapCamera());
        root.findViewById(R.id.openChat).setOnClickListener(v -> listener.onOpenChat());
        root.findViewById(R.id.openAr).setOnClickListener(v -> listener.onOpenAr());
        root.findViewById(R.id.endCall).setOnClickListener(v -> listener.onEndCall());
        return root;
    }

    public boolean isPublisherVisible() {
        return controls.getVisibility() == View.VISIBLE;
    }

    public void showPublisherControls() {
        setPublisherWidgetVisible(true);
        // Pending hides are dropped first, so each tap restarts the five seconds and an earlier
        // timer cannot close the panel early.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> setPublisherWidgetVisible(false), HIDE_DELAY);
    }

    public View getPublisherContainer() {
        return controls;
    }

    public void setPublisherWidgetVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so the hidden panel takes no layout space and
        // isPublisherVisible reports false.
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows the microphone as it is: on, or muted. */
    public void initPublisherUI() {
        // Until a publisher exists, the stored publisherMuted flag decides; after that, the
        // publisher's own audio flag, negated, decides.
        boolean muted = ChatRoomActivity.session.getPublisher() == null ? ChatRoomActivity.publisherMuted
                : !ChatRoomActivity.session.getPublisher().getPublishAudio();
        muteButton.setImageResource(muted ? R.drawable.mic_off : R.drawable.mic_on);
    }
}
