package com.jalranex.droidtranslator.retrofit_helper.models.messages;

import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse;

/**
 * Reply to a posted message. For text messages the server returns the translated text; it is
 * null for the other kinds.
 */
public class MessageResponse extends ServiceResponse {

    private String translation;

    public String getTranslation() {
        return translation;
    }
}
