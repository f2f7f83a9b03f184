/*
 * Wraps one FileMessage, set at construction and returned as the same reference by its getter.
 */
package com.jalranex.droidtranslator.model.events.messaging;

import com.jalranex.droidtranslator.model.FileMessage;

public class VoiceMessageTranslationRequest {
    private final FileMessage message;

    public VoiceMessageTranslationRequest(FileMessage message) {
        this.message = message;
    }

    public FileMessage getMessage() {
        return message;
    }
}
