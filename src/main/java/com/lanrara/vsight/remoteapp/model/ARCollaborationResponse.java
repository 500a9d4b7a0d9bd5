package com.lanrara.vsight.remoteapp.model;

import java.util.HashMap;

/**
 * Holds arCollaboration as string pairs. The accessors spell the name "Collaboraiton".
 */
public class ARCollaborationResponse {
    private HashMap<String, String> arCollaboration;

    public HashMap<String, String> getArCollaboraiton() {
        return arCollaboration;
    }

    public void setArCollaboraiton(HashMap<String, String> arCollaboration) {
        this.arCollaboration = arCollaboration;
    }
}
