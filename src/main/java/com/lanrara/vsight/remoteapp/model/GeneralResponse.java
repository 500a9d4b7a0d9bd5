/*
 * Generic reply carrying a single status string; the field is null if the reply lacks it.
 */
package com.lanrara.vsight.remoteapp.model;

public class GeneralResponse {
    String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
