/*
 * Body for the in-room status PATCH. control_time starts as the map {".sv": "timestamp"}, which
 * the Firebase database replaces with its own server time when the write is applied.
 */
package com.lanrara.vsight.remoteapp.model;

import java.util.HashMap;

public class UserInRoomStatus {
    private Boolean control;
    private HashMap<String, String> control_time = new HashMap<>();

    public UserInRoomStatus() {
        // Because the map is filled at construction, every new instance asks for a server
        // timestamp. Calling setControl_time replaces that map, and the given map is sent instead.
        control_time.put(".sv", "timestamp");
        setControl_time(control_time);
    }

    public Boolean getControl() {
        return control;
    }

    public HashMap<String, String> getControl_time() {
        return control_time;
    }

    public void setControl(Boolean control) {
        this.control = control;
    }

    public void setControl_time(HashMap<String, String> control_time) {
        this.control_time = control_time;
    }
}
