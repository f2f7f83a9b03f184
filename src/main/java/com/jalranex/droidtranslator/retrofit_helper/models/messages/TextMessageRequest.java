/*
 * Holds a text message for api/v1/drotr/messages: the id and recipient from
 * AbstractMessageRequest, plus the text under the key message, whose MessageResponse carries the
 * translation.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.messages;

import com.google.gson.annotations.SerializedName;

public class TextMessageRequest extends AbstractMessageRequest {

    @SerializedName("message")
    private String message;

    public TextMessageRequest(String id, String to, String message) {
        super(id, to);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
