package com.lanrara.vsight.remoteapp.classes;

import com.lanrara.vsight.remoteapp.model.UploadResponse;

import java.util.HashMap;

/**
 * The record of an uploaded file in the session's file list. Field names are the stored keys.
 */
public class UserFirebaseFile {
    private final String name;
    private final String url;
    private final String type;
    private final String path;
    private final long size;
    private final String owner;
    private final HashMap<String, String> create_time = new HashMap<>();

    public UserFirebaseFile(UploadResponse upload) {
        name = upload.getName();
        url = upload.getUrl();
        type = upload.getType();
        path = upload.getPath();
        size = upload.getSize();
        owner = SessionInfo.getInstance().getUserId();
        create_time.put(".sv", "timestamp");
    }
}
