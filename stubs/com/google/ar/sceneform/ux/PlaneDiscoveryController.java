/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: the hint
 * that asks the user to move the phone.
 */
package com.google.ar.sceneform.ux;

public class PlaneDiscoveryController {
    private boolean shown = true;

    public void hide() {
        shown = false;
    }

    public boolean isShown() {
        return shown;
    }
}
