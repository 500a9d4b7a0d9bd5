/*
 * Holds one state string, read and written under the name status.
 */
package com.lanrara.vsight.fileviewerapp.Models;

public class CollaborationStatus {
    String state;

    public String getStatus() {
        return state;
    }

    public void setStatus(String state) {
        this.state = state;
    }
}
