package com.lanrara.vsight.remoteapp.classes;

import com.lanrara.vsight.remoteapp.model.JoinRoomResponse;
import com.lanrara.vsight.remoteapp.model.LoginResponse;
import com.lanrara.vsight.remoteapp.model.UserRoom;

import java.util.List;

/**
 * The signed-in user and the room joined, shared by every screen.
 */
public class SessionInfo {
    private static SessionInfo instance;

    private String token;
    private String accountId;
    private String userId;
    private String loginId;
    private String userName;
    private List<UserRoom> userRooms;
    private CurrentRoom currentRoom;
    private String otApiKey;
    private String otSession;
    private String otToken;

    /**
     * The room and the session in it that the user joined.
     */
    public static class CurrentRoom {
        private final String roomId;
        private final String sessionId;

        CurrentRoom(String roomId, String sessionId) {
            this.roomId = roomId;
            this.sessionId = sessionId;
        }

        public String getRoomId() {
            return roomId;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    public static synchronized SessionInfo getInstance() {
        if (instance == null) {
            instance = new SessionInfo();
        }
        return instance;
    }

    /**
     * A password or QR login answers with token; a link login with idToken and localId.
     */
    public void setLoginResponse(LoginResponse login, String accountId, String userName) {
        this.token = login.getToken() != null ? login.getToken() : login.getIdToken();
        this.userId = login.getUid() != null ? login.getUid() : login.getLocalId();
        this.accountId = accountId;
        this.loginId = login.getLogin_id();
        this.userName = userName;
    }

    public void setJoinRoomResponse(JoinRoomResponse joinRoomResponse) {
        currentRoom = new CurrentRoom(joinRoomResponse.getRoom_id(), joinRoomResponse.getVs_session());
        otApiKey = joinRoomResponse.getOt_api_key();
        otSession = joinRoomResponse.getOt_session();
        otToken = joinRoomResponse.getOt_token();
    }

    public void setUserRooms(List<UserRoom> userRooms) {
        this.userRooms = userRooms;
    }

    public String getToken() {
        return token;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * The device is known to the other side of a call by the id of the user signed in on it.
     */
    public String getDeviceId() {
        return userId;
    }

    public List<UserRoom> getUserRooms() {
        return userRooms;
    }

    public CurrentRoom getCurrentRoom() {
        return currentRoom;
    }

    public String getOtApiKey() {
        return otApiKey;
    }

    public String getOtSession() {
        return otSession;
    }

    public String getOtToken() {
        return otToken;
    }
}
