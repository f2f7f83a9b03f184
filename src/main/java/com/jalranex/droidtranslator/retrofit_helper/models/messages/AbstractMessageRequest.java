package com.jalranex.droidtranslator.retrofit_helper.models.messages;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of a message posted to api/v1/drotr/messages: the packet id, which the server
 * keeps as the XMPP stanza id, and the recipient's JID.
 */
public abstract class AbstractMessageRequest {

    @SerializedName("id")
    private String id;

    @SerializedName("to")
    private String to;

    public AbstractMessageRequest(String id, String to) {
        this.id = id;
        this.to = to;
    }

    public String getId() {
        return id;
    }

    public String getTo() {
        return to;
    }
}
