/*
 * Carries one peer id, fixed at construction and exposed through its getter.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class HistoryWasDeleted {

    private final String peerId;

    public HistoryWasDeleted(String peerId) {
        this.peerId = peerId;
    }

    public String getPeerId() {
        return peerId;
    }
}
