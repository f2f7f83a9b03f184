/*
 * Carries only a packet id, with no peer id or direction flag, fixed at construction.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class MessageWasDisplayedSync {

    private final String packetId;

    public MessageWasDisplayedSync(String packetId) {
        this.packetId = packetId;
    }

    public String getPacketId() {
        return packetId;
    }
}
