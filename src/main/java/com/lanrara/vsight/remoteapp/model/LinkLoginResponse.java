package com.lanrara.vsight.remoteapp.model;

/**
 * The reply to a link join: a token to sign in with and what the link leads to.
 */
public class LinkLoginResponse {
    private String token;
    private LinkLoginData data;

    public String getToken() {
        return token;
    }

    public LinkLoginData getData() {
        return data;
    }
}
