/*
 * Stand-in for the OpenTok video SDK: holds the audio device publishers capture from.
 */
package com.opentok.android;

public class AudioDeviceManager {
    private static BaseAudioDevice device = new BaseAudioDevice() { };

    public static void setAudioDevice(BaseAudioDevice audioDevice) {
        device = audioDevice;
    }

    public static BaseAudioDevice getAudioDevice() {
        return device;
    }
}
