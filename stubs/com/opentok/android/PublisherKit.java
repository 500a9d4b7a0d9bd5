/*
 * Stand-in for the OpenTok video SDK: a publisher. Its capturer starts when it is built, so its
 * view shows the camera before publishing; once published, frames and audio go to the stream.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    final Handler main = new Handler(Looper.getMainLooper());
    final String name;
    private final BaseVideoCapturer capturer;
    private final FrameView view;
    PublisherListener listener;
    Stream stream;
    private BaseAudioDevice audioDevice;
    private boolean publishAudio = true;
    private boolean publishVideo = true;

    PublisherKit(Context context, String name, BaseVideoCapturer capturer) {
        this.name = name;
        this.capturer = capturer;
        this.view = new FrameView(context);
        capturer.publisher = this;
        capturer.init();
        capturer.startCapture();
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored here; OpenTok lets the stream drop to audio only when bandwidth is poor.
     */
    public void setAudioFallbackEnabled(boolean enabled) {
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public View getView() {
        return view;
    }

    public Stream getStream() {
        return stream;
    }

    /** Switches to the next camera when the capturer can. */
    public void swapCamera() {
        if (capturer instanceof BaseVideoCapturer.CaptureSwitch) {
            BaseVideoCapturer.CaptureSwitch cameras = (BaseVideoCapturer.CaptureSwitch) capturer;
            cameras.swapCamera(cameras.getCameraIndex() == 0 ? 1 : 0);
        }
    }

    public void destroy() {
        capturer.stopCapture();
        if (stream != null) {
            stream.session.removeStream(stream);
        }
    }

    void startSending(Stream stream) {
        this.stream = stream;
        audioDevice = AudioDeviceManager.getAudioDevice();
        audioDevice.getAudioBus().publishers.add(this);
        audioDevice.startCapturer();
    }

    void stopSending() {
        if (audioDevice != null) {
            audioDevice.getAudioBus().publishers.remove(this);
            if (audioDevice.getAudioBus().publishers.isEmpty()) {
                audioDevice.stopCapturer();
            }
        }
        stream = null;
    }

    void onFrame(FrameView.Frame frame) {
        view.show(frame);
        Stream current = stream;
        if (publishVideo && current != null) {
            current.deliverVideo(frame);
        }
    }

    void onAudio(short[] samples, int count) {
        Stream current = stream;
        if (publishAudio && current != null) {
            current.deliverAudio(samples, count);
        }
    }
}
