/*
 * Result event for a chat message that adds direction, text, sender, packet id and peer id to the
 * success flag and error message held by ResponseEvent.
 */
package com.jalranex.droidtranslator.model.events.messaging;

import com.jalranex.droidtranslator.model.events.ResponseEvent;

/**
 * Событие возникает при принятии сообщения или просто сообщение сохранено в БД.
 * Также полезно при поиске всех полученных сообщений
 */
public class NewChatMessage extends ResponseEvent {

    private final boolean outgoing;
    private final String message;
    private final String from;
    private final String packetId;
    private final String peerId;

    /**
     * In the argument order peerId comes first, before the outcome fields, and packetId comes
     * last; all values are stored without checks.
     */
    public NewChatMessage(String peerId, boolean success, String errorMessage, boolean outgoing, String message,
                          String from, String packetId) {
        super(success, errorMessage);
        this.outgoing = outgoing;
        this.message = message;
        this.from = from;
        this.packetId = packetId;
        this.peerId = peerId;


    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public String getMessage() {
        return message;
    }

    public String getFrom() {
        return from;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getPacketId() {
        return packetId;
    }
}
