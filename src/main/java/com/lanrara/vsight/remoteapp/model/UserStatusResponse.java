package com.lanrara.vsight.remoteapp.model;

/**
 * The status written by updateUserStatus, as the server stored it.
 */
public class UserStatusResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}
