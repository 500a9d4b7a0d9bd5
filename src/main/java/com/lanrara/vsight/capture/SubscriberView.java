package com.lanrara.vsight.capture;

import android.content.Context;

import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

/**
 * A subscriber to a remote participant's stream, shown in the call's participant pager.
 */
public class SubscriberView extends Subscriber {
    public SubscriberView(Context context, Stream stream) {
        super(context, stream);
    }
}
