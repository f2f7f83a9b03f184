/*
 * Immutable pair of a contact login and a message id, both set once in the constructor and read
 * through getters.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class UpdateChatMessageRequest {

    private final String contactLogin;
    private final String messageId;

    public UpdateChatMessageRequest(String contactLogin, String messageId) {
        this.contactLogin = contactLogin;
        this.messageId = messageId;
    }

    public String getContactLogin() {
        return contactLogin;
    }

    public String getMessageId() {
        return messageId;
    }
}
