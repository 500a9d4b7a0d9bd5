/*
 * Stand-in for the OpenTok video SDK: a published stream. Frames and audio a publisher sends are
 * handed to every subscriber of the stream in this process.
 */
package com.opentok.android;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Stream {
    final Session session;
    final PublisherKit publisher;
    private final String streamId = UUID.randomUUID().toString();
    final List<SubscriberKit> subscribers = new CopyOnWriteArrayList<>();

    Stream(Session session, PublisherKit publisher) {
        this.session = session;
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getName() {
        return publisher.name;
    }

    void deliverVideo(FrameView.Frame frame) {
        for (SubscriberKit subscriber : subscribers) {
            subscriber.onVideoFrame(frame);
        }
    }

    void deliverAudio(short[] samples, int count) {
        for (SubscriberKit subscriber : subscribers) {
            subscriber.onAudio(samples, count);
        }
    }
}
