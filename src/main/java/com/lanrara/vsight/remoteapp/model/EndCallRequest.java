/*
 * Body of the end-call POST; room_id and token become JSON keys named after the fields, and a null
 * field is omitted.
 */
package com.lanrara.vsight.remoteapp.model;

public class EndCallRequest {
    String room_id;
    String token;

    public String getRoom_id() {
        return room_id;
    }

    public String getToken() {
        return token;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
