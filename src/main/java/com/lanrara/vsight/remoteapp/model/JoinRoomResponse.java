/*
 * Reply of joinroom carrying the room id, a vs_session value and three ot_ values. Gson fills the
 * fields by name after calling the no-argument constructor, so it never uses the five-argument
 * constructor.
 */
package com.lanrara.vsight.remoteapp.model;

public class JoinRoomResponse {
    private String room_id;
    private String vs_session;
    private String ot_api_key;
    private String ot_session;
    private String ot_token;

    public JoinRoomResponse(){

    }

    /**
     * Takes its values in field declaration order: room id, vs_session, then ot_api_key,
     * ot_session and ot_token. Swapping two of these strings still compiles, so check the order at
     * each call.
     */
    public JoinRoomResponse(String room_id, String vs_session, String ot_api_key, String ot_session, String ot_token) {
        this.room_id = room_id;
        this.vs_session = vs_session;
        this.ot_api_key = ot_api_key;
        this.ot_session = ot_session;
        this.ot_token = ot_token;
    }

    public String getOt_api_key() {
        return ot_api_key;
    }

    public String getOt_session() {
        return ot_session;
    }

    public String getOt_token() {
        return ot_token;
    }

    public String getRoom_id() {
        return room_id;
    }

    public String getVs_session() {
        return vs_session;
    }

    public void setOt_api_key(String ot_api_key) {
        this.ot_api_key = ot_api_key;
    }

    public void setOt_session(String ot_session) {
        this.ot_session = ot_session;
    }

    public void setOt_token(String ot_token) {
        this.ot_token = ot_token;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public void setVs_session(String vs_session) {
        this.vs_session = vs_session;
    }
}
