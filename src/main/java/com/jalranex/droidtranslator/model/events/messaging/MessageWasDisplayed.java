/*
 * Immutable record of a peer id, a packet id and an isOut flag, all set at construction and read
 * through getters.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class MessageWasDisplayed {

    private final String peerId;
    private final String packetId;
    private final boolean isOut;

    public MessageWasDisplayed(String peerId, String packetId, boolean isOut) {
        this.peerId = peerId;
        this.packetId = packetId;
        this.isOut = isOut;
    }

    public String getPacketId() {
        return packetId;
    }

    public String getPeerId() {
        return peerId;
    }

    public boolean isOut() {
        return isOut;
    }
}
