/*
 * Inflates the remote participant's controls and forwards the audio and participants buttons to
 * the host activity, which must implement SubscriberListener. The audio icon is recomputed from
 * the call's static session after each toggle and before the panel is shown. Each visibility
 * change is reported to the host through onViewsUpdated.
 */
package com.lanrara.vsight.update.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lanrara.vsight.remoteapp.activities.ChatRoomActivity;
import com.vsight.mobildoctor.R;

/**
 * The controls of the remote participant shown: mute them, and show the arrows that page
 * between participants.
 */
public class SubscriberFragment extends Fragment {
    private SubscriberListener listener;
    private View controls;
    private ImageButton audioButton;

    public interface SubscriberListener {
        void onToggleSubscriberAudio();

        void onToggleNavigationArrows();

        void onViewsUpdated();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (SubscriberListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_subscriber, container, false);
        controls = root.findViewById(R.id.subscriber_controls);
        audioButton = (ImageButton) root.findViewById(R.id.subscriberAudio);
        audioButton.setOnClickListener(v -> {
            listener.onToggleSubscriberAudio();
            // Refreshes after the listener has toggled audio, so the icon matches the subscriber's
            // new flag.
            refreshSubscriberControls();
        });
        root.findViewById(R.id.participants).setOnClickListener(v -> listener.onToggleNavigationArrows());
        return root;
    }

    public void setSubscriberWidgetVisible(boolean visible) {
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The host is told of every show or hide, even when the visibility did not change.
        listener.onViewsUpdated();
    }

    public void showSubscriberControls() {
        // The icon is set first, so the panel never appears with a stale audio state.
        refreshSubscriberControls();
        setSubscriberWidgetVisible(true);
    }

    /** Shows whether the participant now on screen is heard. */
    public void refreshSubscriberControls() {
        // With no subscriber on screen the headset icon shows, the same as for a subscriber that
        // is heard.
        boolean heard = ChatRoomActivity.session.getSubscriber() == null || ChatRoomActivity.session.getSubscriber().getSubscribeToAudio();
        audioButton.setImageResource(heard ? R.drawable.ic_headset : R.drawable.mic_off);
    }
}
