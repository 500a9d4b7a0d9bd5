/*
 * Stand-in for ARCore (com.google.ar.core), a device service that cannot be had here: session
 * settings.
 */
package com.google.ar.core;

public class Config {
    public enum FocusMode { FIXED, AUTO }

    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    FocusMode focusMode = FocusMode.FIXED;
    UpdateMode updateMode = UpdateMode.BLOCKING;

    public void setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
    }

    public void setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
    }
}
