package com.lanrara.vsight.remoteapp.model;

/**
 * A line of the session's log: type and type2 say what it is (a chat text, a request, a shared
 * file); the other fields carry its data.
 */
public class LogResponse {
    private String type;
    private String type2;
    private String content;
    private String owner_info;
    private String url;
    private String key;
    private String extra;

    public String getType() {
        return type;
    }

    public String getType2() {
        return type2;
    }

    public String getContent() {
        return content;
    }

    public String getOwner_info() {
        return owner_info;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getExtra() {
        return extra;
    }
}
