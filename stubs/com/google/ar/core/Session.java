/*
 * Stand-in for ARCore (com.google.ar.core), a device service that cannot be had here: the AR
 * session and its settings.
 */
package com.google.ar.core;

public class Session {
    private Config config = new Config();

    public Config getConfig() {
        Config copy = new Config();
        copy.focusMode = config.focusMode;
        copy.updateMode = config.updateMode;
        return copy;
    }

    public void configure(Config config) {
        this.config = config;
    }
}
