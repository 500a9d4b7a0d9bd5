/*
 * Stand-in for ARCore (com.google.ar.core), a device service that cannot be had here: the
 * ARCore package check. This device reports ARCore as supported and installed.
 */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

public class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        SUPPORTED_INSTALLED, UNSUPPORTED_DEVICE_NOT_CAPABLE;

        public boolean isSupported() {
            return this == SUPPORTED_INSTALLED;
        }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return Availability.SUPPORTED_INSTALLED;
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        return InstallStatus.INSTALLED;
    }
}
