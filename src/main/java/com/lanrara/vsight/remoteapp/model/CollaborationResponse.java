package com.lanrara.vsight.remoteapp.model;

/**
 * The file shared in the session: its collaboration id, its type ("object" for a 3D object,
 * fetched by key; anything else is a file at url).
 */
public class CollaborationResponse {
    private String id;
    private String type;
    private String url;
    private String key;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }
}
