/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: draws the
 * detected planes.
 */
package com.google.ar.sceneform.rendering;

public class PlaneRenderer {
    private boolean enabled = true;
    private boolean shadowReceiver = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setShadowReceiver(boolean shadowReceiver) {
        this.shadowReceiver = shadowReceiver;
    }
}
