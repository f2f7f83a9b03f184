/*
 * Immutable request holding the sender login, the contact login and the text, all set once in the
 * constructor with no check for null or empty text.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class SendChatMessageRequest {

    private final String login;
    private final String contactLogin;
    private final String text;

    public SendChatMessageRequest(String login, String contactLogin, String text) {
        this.login = login;
        this.contactLogin = contactLogin;
        this.text = text;
    }

    public String getLogin() {
        return login;
    }

    public String getContactLogin() {
        return contactLogin;
    }

    public String getText() {
        return text;
    }
}
