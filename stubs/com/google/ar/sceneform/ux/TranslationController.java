/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: lets the
 * user drag a node (no drag gestures are made by this renderer).
 */
package com.google.ar.sceneform.ux;

public class TranslationController {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTransforming() {
        return false;
    }
}
