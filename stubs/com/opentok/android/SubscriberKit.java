/*
 * Stand-in for the OpenTok video SDK: a subscriber. It shows the frames of its stream and reports
 * once a second the bytes and packets it really received, video and audio half a second apart.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class SubscriberKit {
    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    public interface AudioLevelListener {
        void onAudioLevelUpdated(SubscriberKit subscriber, float audioLevel);
    }

    public static class SubscriberVideoStats {
        /**
         * videoPacketsLost and audioPacketsLost are never set in this stub, so they always report
         * 0, while the SDK counts packets lost on the network.
         */
        public int videoPacketsLost;
        public int videoPacketsReceived;
        public int videoBytesReceived;
        public double timeStamp;
    }

    public static class SubscriberAudioStats {
        public int audioPacketsLost;
        public int audioPacketsReceived;
        public int audioBytesReceived;
        public double timeStamp;
    }

    final Handler main = new Handler(Looper.getMainLooper());
    private final Stream stream;
    private final FrameView view;
    SubscriberListener listener;
    private VideoStatsListener videoStatsListener;
    private AudioStatsListener audioStatsListener;
    private AudioLevelListener audioLevelListener;
    private boolean subscribeToVideo = true;
    private boolean subscribeToAudio = true;
    private int videoBytes, videoPackets, audioBytes, audioPackets;
    private boolean active;

    private final Runnable videoStatsTick = new Runnable() {
        @Override
        public void run() {
            if (active && videoStatsListener != null) {
                SubscriberVideoStats stats = new SubscriberVideoStats();
                stats.videoBytesReceived = videoBytes;
                stats.videoPacketsReceived = videoPackets;
                stats.timeStamp = System.currentTimeMillis();
                videoStatsListener.onVideoStats(SubscriberKit.this, stats);
            }
            if (active) {
                main.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable audioStatsTick = new Runnable() {
        @Override
        public void run() {
            if (active && audioStatsListener != null) {
                SubscriberAudioStats stats = new SubscriberAudioStats();
                stats.audioBytesReceived = audioBytes;
                stats.audioPacketsReceived = audioPackets;
                stats.timeStamp = System.currentTimeMillis();
                audioStatsListener.onAudioStats(SubscriberKit.this, stats);
            }
            if (active) {
                main.postDelayed(this, 1000);
            }
        }
    };

    protected SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.view = new FrameView(context);
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        this.videoStatsListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        this.audioStatsListener = listener;
    }

    public void setAudioLevelListener(AudioLevelListener listener) {
        this.audioLevelListener = listener;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public boolean getSubscribeToAudio() {
        return subscribeToAudio;
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return view;
    }

    void start() {
        active = true;
        main.postDelayed(videoStatsTick, 1000);
        main.postDelayed(audioStatsTick, 1500);
    }

    void stop() {
        active = false;
        main.removeCallbacks(videoStatsTick);
        main.removeCallbacks(audioStatsTick);
    }

    void onVideoFrame(FrameView.Frame frame) {
        if (active && subscribeToVideo) {
            // Each frame adds its raw size and counts as one packet, while the SDK counts the
            // encoded bytes and the network packets actually received, and a frame usually takes
            // several packets.
            videoBytes += frame.bytes;
            videoPackets++;
            view.show(frame);
        }
    }

    void onAudio(short[] samples, int count) {
        if (!active || !subscribeToAudio) {
            return;
        }
        // Two bytes per 16-bit sample of raw PCM: a 10 ms buffer of 160 samples adds 320 bytes and
        // one packet, unlike the SDK's encoded network bytes.
        audioBytes += count * 2;
        audioPackets++;
        if (audioLevelListener != null) {
            int peak = 0;
            for (int i = 0; i < count; i++) {
                peak = Math.max(peak, Math.abs(samples[i]));
            }
            final float level = peak / 32768f;
            main.post(() -> audioLevelListener.onAudioLevelUpdated(SubscriberKit.this, level));
        }
    }
}
