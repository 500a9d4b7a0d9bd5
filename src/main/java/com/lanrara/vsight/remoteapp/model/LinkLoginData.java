/*
 * Holds account, company, room and session identifiers, their names and a creation time, all as
 * strings. Gson fills each field from the JSON key with the same snake_case name, so renaming a
 * field silently leaves that value null. create_time stays a string, and nothing here parses it.
 */
package com.lanrara.vsight.remoteapp.model;

public class LinkLoginData {
    String account_id;
    String account_name;
    String company_name;
    String create_time;
    String room_id;
    String room_name;
    String session_id;
    /**
     * Gson calls this constructor to create the instance before it fills the fields.
     */
    public LinkLoginData(){

    }

    public String getAccount_id() {
        return account_id;
    }

    public String getAccount_name() {
        return account_name;
    }

    public String getCompany_name() {
        return company_name;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getRoom_id() {
        return room_id;
    }

    public String getRoom_name() {
        return room_name;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public void setAccount_name(String account_name) {
        this.account_name = account_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public void setRoom_name(String room_name) {
        this.room_name = room_name;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }
}
