package com.lanrara.vsight.capture;

import android.content.Context;

import com.opentok.android.BaseAudioDevice;

/**
 * The microphone a session captures from; it captures only while enabled.
 */
public class SessionAudioDevice extends BaseAudioDevice {
    private boolean enabled;

    public SessionAudioDevice(Context context) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stopCapturer();
        }
    }

    @Override
    public boolean startCapturer() {
        return enabled && super.startCapturer();
    }
}
