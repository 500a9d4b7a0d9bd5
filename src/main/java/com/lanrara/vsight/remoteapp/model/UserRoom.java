package com.lanrara.vsight.remoteapp.model;

/**
 * A room listed for the user. exists is false for a room that was removed from the account; the
 * id is the room's key in the user's room list.
 */
public class UserRoom {
    private String id;
    private String name;
    private Boolean exists;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Boolean getExists() {
        return exists != null && exists;
    }

    /**
     * The room list shows each room by its name.
     */
    @Override
    public String toString() {
        return name;
    }
}
