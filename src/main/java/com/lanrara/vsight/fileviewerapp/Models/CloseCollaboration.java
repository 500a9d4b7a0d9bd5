/*
 * Plain mutable holder for a room id, a session id and a token, read and written through getters
 * and setters that store values without any checks.
 */
package com.lanrara.vsight.fileviewerapp.Models;

public class CloseCollaboration {
    String room_id;
    String session_id;
    String token;

    public String getRoom_id() {
        return room_id;
    }

    public String getSession_id() {
        return session_id;
    }

    public String getToken() {
        return token;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
