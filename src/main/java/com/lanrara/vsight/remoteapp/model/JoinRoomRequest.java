/*
 * Body for joinroom; Gson writes room_id, platform and token only when they are non-null.
 */
package com.lanrara.vsight.remoteapp.model;

public class JoinRoomRequest {
    String room_id;
    String platform;
    String token;
    /**
     * Primitive field, so it is always serialized; a request built without calling setSend_log
     * sends false.
     */
    boolean send_log;

    public String getPlatform() {
        return platform;
    }

    public String getRoom_id() {
        return room_id;
    }

    public String getToken() {
        return token;
    }

    public boolean isSend_log() {
        return send_log;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public void setSend_log(boolean send_log) {
        this.send_log = send_log;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
