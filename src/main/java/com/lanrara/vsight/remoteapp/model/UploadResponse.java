package com.lanrara.vsight.remoteapp.model;

/**
 * The reply to an upload: "ok", and where the stored file can be fetched.
 */
public class UploadResponse {
    private String status;
    private String name;
    private String url;
    private String key;
    private String type;
    private String path;
    private long size;

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }
}
