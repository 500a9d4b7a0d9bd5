package com.lanrara.vsight.remoteapp.model;

import java.util.HashMap;

/**
 * Body of updateUserStatus: the status text and the server's time of the change.
 */
public class UserStatus {
    private final String status;
    private final HashMap<String, String> last_changed = new HashMap<>();

    public UserStatus(String status) {
        this.status = status;
        last_changed.put(".sv", "timestamp");
    }
}
