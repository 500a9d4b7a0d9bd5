/*
 * Stand-in for the OpenTok video SDK (com.opentok.android), a video service that cannot be had
 * here: an error reported to a listener.
 */
package com.opentok.android;

public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
