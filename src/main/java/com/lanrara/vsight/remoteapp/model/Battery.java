/*
 * Device battery state sent as a PATCH body. All three fields are primitives, so unset ones go out
 * as false or 0 instead of being omitted.
 */
package com.lanrara.vsight.remoteapp.model;

public class Battery {
    boolean available;
    int level;
    boolean charging;

    public int getLevel() {
        return level;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
