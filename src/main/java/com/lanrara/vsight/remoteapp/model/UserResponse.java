package com.lanrara.vsight.remoteapp.model;

import java.util.Map;

/**
 * A user record: the name and the rooms listed for the user, keyed by room id.
 */
public class UserResponse {
    private String name;
    private Map<String, UserRoom> rooms;

    public String getName() {
        return name;
    }

    public Map<String, UserRoom> getRooms() {
        return rooms;
    }
}
