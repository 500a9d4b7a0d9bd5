/*
 * Serves as both the request body and the reply of getTestCredentials. The ot_ fields and token
 * are public and also have accessors. Gson omits null fields when serializing, and keys missing
 * from a reply leave their fields null.
 */
package com.lanrara.vsight.remoteapp.model;

public class CredentialsResponse {
    public String ot_api_key;
    public String ot_session;
    public String ot_token;
    public String token;

    public String getOt_api_key() {
        return ot_api_key;
    }

    public String getOt_session() {
        return ot_session;
    }

    public String getOt_token() {
        return ot_token;
    }

    public String getToken() {
        return token;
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

    public void setToken(String token) {
        this.token = token;
    }
}
