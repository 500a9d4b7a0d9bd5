package com.lanrara.vsight.remoteapp.model;

/**
 * A stored file: its name and where it can be downloaded.
 */
public class FileResponse {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
