/*
 * Stand-in for the OpenTok video SDK: the publisher built by the app.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    public enum CameraCaptureResolution { LOW, MEDIUM, HIGH }

    public enum CameraCaptureFrameRate { FPS_1, FPS_7, FPS_15, FPS_30 }

    Publisher(Context context, String name, BaseVideoCapturer capturer) {
        super(context, name, capturer);
    }

    public static class Builder {
        private final Context context;
        private String name;
        private BaseVideoCapturer capturer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        /**
         * OpenTok uses the device camera when no capturer is set; this stub does not.
         */
        public Publisher build() {
            return new Publisher(context, name, capturer);
        }
    }
}
