/*
 * Stand-in for the OpenTok video SDK: the audio device. The microphone is a device that cannot be
 * had here, so capturing writes silent 16 kHz mono samples every 10 ms to the audio bus, which
 * hands them to the publishers sending audio.
 */
package com.opentok.android;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseAudioDevice {
    private static final int SAMPLES_PER_10_MS = 160;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioBus audioBus = new AudioBus();
    private boolean capturing;

    private final Runnable captureTick = new Runnable() {
        @Override
        public void run() {
            if (capturing) {
                audioBus.writeCaptureData(new short[SAMPLES_PER_10_MS], SAMPLES_PER_10_MS);
                main.postDelayed(this, 10);
            }
        }
    };

    public class AudioBus {
        final List<PublisherKit> publishers = new CopyOnWriteArrayList<>();

        public void writeCaptureData(short[] samples, int numberOfSamples) {
            for (PublisherKit publisher : publishers) {
                publisher.onAudio(samples, numberOfSamples);
            }
        }
    }

    public AudioBus getAudioBus() {
        return audioBus;
    }

    public boolean startCapturer() {
        if (!capturing) {
            capturing = true;
            main.post(captureTick);
        }
        return true;
    }

    public boolean stopCapturer() {
        capturing = false;
        return true;
    }
}
