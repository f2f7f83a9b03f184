/*
 * Immutable pair of an AbstractMessage and an isFromDevice flag, both set at construction; the
 * message reference is stored and returned as given, not copied.
 */
package com.jalranex.droidtranslator.model.events.messaging;

import com.jalranex.droidtranslator.model.AbstractMessage;

public class DeleteChatMessage {

    private final AbstractMessage message;
    private final boolean isFromDevice;

    public DeleteChatMessage(AbstractMessage message, boolean isFromDevice) {
        this.message = message;
        this.isFromDevice = isFromDevice;
    }

    public AbstractMessage getMessage() {
        return message;
    }

    public boolean isFromDevice() {
        return isFromDevice;
    }
}
