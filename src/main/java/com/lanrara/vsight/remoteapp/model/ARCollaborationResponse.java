/*
 * Holds the JSON object under arCollaboration as a map of string keys to string values; the map
 * stays null when the key is absent.
 */
package com.lanrara.vsight.remoteapp.model;

import java.util.HashMap;

/**
 * Holds arCollaboration as string pairs.
 */
public class ARCollaborationResponse {
    private HashMap<String, String> arCollaboration;

    public HashMap<String, String> getArCollaboration() {
        return arCollaboration;
    }

    public void setArCollaboration(HashMap<String, String> arCollaboration) {
        this.arCollaboration = arCollaboration;
    }
}
