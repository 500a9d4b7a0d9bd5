package com.lanrara.vsight.remoteapp.model;

/**
 * The in-room report as the server stored it; control_time is the server's time.
 */
public class UserInRoomStatusResponse {
    private Boolean control;
    private Long control_time;
}
