/*
 * Result event adding a peer id, a packet id, an int state and an optional progress to the success
 * flag and error message held by ResponseEvent.
 */
package com.jalranex.droidtranslator.model.events.messaging;

import com.jalranex.droidtranslator.model.events.ResponseEvent;

/**
 * Вызывается при изменении статуса сообщения
 */
public class MessageStateChanged extends ResponseEvent {

    private final String peerId;
    private final String packetId;
    private final int state;
    private final Double progress;

    public MessageStateChanged(String peerId, boolean success, String errorMessage, String packetId, int state, Double progress) {
        super(success, errorMessage);
        this.peerId = peerId;
        this.packetId = packetId;
        this.state = state;
        this.progress = progress;
    }

    public Double getProgress() {
        // Returns 0.0 instead of null, so callers can unbox the result directly.
        return (progress == null) ? 0 : progress;
    }

    public boolean hasProgress() {
        // True only for a non-null, nonzero value: a progress of 0.5 gives true, while null or 0.0
        // gives false.
        return progress != null && progress != 0;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getPacketId() {
        return packetId;
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        return "STATE CHANGED: " +
                "packetId: " + packetId +
                " | state: " + state +
                " | progress: " + progress;
    }
}
