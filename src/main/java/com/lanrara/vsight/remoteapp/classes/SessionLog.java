package com.lanrara.vsight.remoteapp.classes;

import com.lanrara.vsight.remoteapp.model.UploadResponse;

import java.util.HashMap;

/**
 * A line of the session's log: a chat text, or a file this device uploaded. Field names are the
 * stored keys.
 */
public class SessionLog {
    private final String type;
    private String type2;
    private final String content;
    private final String owner_info;
    private String url;
    private String key;
    private Boolean auto_open;
    private final HashMap<String, String> time = new HashMap<>();

    private SessionLog(String type, String content) {
        this.type = type;
        this.content = content;
        this.owner_info = SessionInfo.getInstance().getUserName();
        time.put(".sv", "timestamp");
    }

    public SessionLog(String message) {
        this("text", message);
    }

    public SessionLog(UploadResponse upload) {
        this("file", upload.getName());
        this.type2 = upload.getType();
        this.url = upload.getUrl();
        this.key = upload.getKey();
    }

    public void setAuto_open(boolean auto_open) {
        this.auto_open = auto_open;
    }
}
