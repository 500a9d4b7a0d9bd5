/*
 * Inflates a status bar whose visibility and text the host drives. setStatusVisible shows the bar
 * or removes it from layout, and setArModeEnabled switches the text between the AR-mode and
 * camera-mode strings. The fields are set only in onCreateView, so the setters need the view to
 * exist first.
 */
package com.lanrara.vsight.update.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vsight.mobildoctor.R;

/**
 * The status line of the own video; it tells when the video is the AR view.
 */
public class PublisherStatusFragment extends Fragment {
    private View statusContainer;
    private TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_publisher_status, container, false);
        statusContainer = root.findViewById(R.id.status_container);
        statusText = (TextView) root.findViewById(R.id.status_text);
        return root;
    }

    public void showStatusControls() {
        setStatusVisible(true);
    }

    public boolean isStatusVisible() {
        return statusContainer.getVisibility() == View.VISIBLE;
    }

    public View getStatusContainer() {
        return statusContainer;
    }

    public void setStatusVisible(boolean visible) {
        statusContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setArModeEnabled(boolean enabled) {
        // false shows the camera-mode text, which restores it after AR ends.
        statusText.setText(enabled ? R.string.ar_mode : R.string.camera_mode);
    }
}
