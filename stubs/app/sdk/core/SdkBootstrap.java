/*
 * Stand-in for an outside SDK's start-up calls (app.sdk.core), which no registry here serves.
 * Plain: it only records that each step ran.
 */
package app.sdk.core;

import android.app.Application;
import android.content.Context;

public class SdkBootstrap {
    private static boolean initialized, configured, started, registered;

    public static void initialize(Context context, String appKey, boolean debug) {
        initialized = true;
    }

    public static void configure() {
        configured = initialized;
    }

    public static void start() {
        started = configured;
    }

    public static void register(Application application) {
        registered = started;
    }
}
