/*
 * One reply model shared by loginWithPassword, loginWithQr and loginWithCustomToken. Each reply
 * fills only the fields whose keys it carries and leaves the rest null. Field names mix camelCase
 * and snake_case, and each must match its JSON key exactly for Gson to fill it.
 */
package com.lanrara.vsight.remoteapp.model;

public class LoginResponse {

    private String kind;
    private String localId;
    private String email;
    private String displayName;
    private String idToken;
    /**
     * Uses a Boolean object rather than a primitive, so a reply without registered yields null,
     * which must be checked before unboxing.
     */
    private Boolean registered;
    private String refreshToken;
    /**
     * The expiry is kept as a string; nothing here converts it to a number.
     */
    private String expiresIn;
    private String account_id;
    private String role;

    private String token;


    private String login_id;


    private String uid;

    public String getAccount_id() {
        return account_id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getKind() {
        return kind;
    }

    public String getLocalId() {
        return localId;
    }

    public String getLogin_id() {
        return login_id;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Boolean getRegistered() {
        return registered;
    }

    public String getRole() {
        return role;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setLogin_id(String login_id) {
        this.login_id = login_id;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setRegistered(Boolean registered) {
        this.registered = registered;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Sets eleven fields but not account_id or token. Because the class has no no-argument
     * constructor, Gson creates instances without running this one and fills the fields straight
     * from the JSON.
     */
    public LoginResponse(String kind, String localId, String email, String displayName, String idToken, Boolean registered, String refreshToken, String expiresIn, String login_id, String role, String uid) {
        this.kind = kind;
        this.localId = localId;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
        this.registered = registered;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.login_id = login_id;
        this.role = role;
        this.uid = uid;
    }
}
