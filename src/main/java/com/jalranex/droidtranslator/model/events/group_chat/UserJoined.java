/*
 * Mutable holder of a user login and a peer id, both set by the constructor; the setters let
 * either field change after construction, so a shared instance is not fixed.
 */
package com.jalranex.droidtranslator.model.events.group_chat;

public class UserJoined {

    private String userLogin;
    private String peerId;

    public UserJoined(String userLogin, String peerId) {
        this.userLogin = userLogin;
        this.peerId = peerId;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }
}
