/*
 * Reply that holds only a status string, which stays null when the key is absent.
 */
package com.lanrara.vsight.remoteapp.model;

public class EndCallResponse {
    String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
