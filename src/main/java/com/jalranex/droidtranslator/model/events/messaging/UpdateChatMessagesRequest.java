/*
 * Immutable pair of an account login and a contact login, set once in the constructor.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class UpdateChatMessagesRequest {

    private final String login;
    private final String contactLogin;

    public UpdateChatMessagesRequest(String login, String contactLogin) {
        this.login = login;
        this.contactLogin = contactLogin;
    }

    public String getLogin() {
        return login;
    }

    public String getContactLogin() {
        return contactLogin;
    }

    @Override
    public String toString() {
        // Labels contactLogin as peerId in the output: login a and contact b print as
        // UpdateChatMessagesRequest{login='a', peerId='b'}.
        return "UpdateChatMessagesRequest{" +
                "login='" + login + '\'' +
                ", peerId='" + contactLogin + '\'' +
                '}';
    }
}
