/*
 * Inflates a container and hands it out through getQualityContainer for the caller to fill; the
 * fragment adds nothing to it, and the getter returns null until onCreateView has run.
 */
package com.lanrara.vsight.update.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vsight.mobildoctor.R;

/**
 * The place where the remote participant's connection quality is noted.
 */
public class SubscriberQualityFragment extends Fragment {
    private View qualityContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_subscriber_quality, container, false);
        qualityContainer = root.findViewById(R.id.quality_container);
        return root;
    }

    public View getQualityContainer() {
        return qualityContainer;
    }
}
