package com.lanrara.vsight.remoteapp.model;

/**
 * The AR state of a device: whether it can run AR, and the last command or state ("open",
 * "opened", "close", "closed").
 */
public class ArStatus {
    private boolean available;
    private String status;

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
