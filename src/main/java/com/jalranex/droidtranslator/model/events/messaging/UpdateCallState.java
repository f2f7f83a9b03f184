/*
 * Carries an account, a packet id, a CallMessage.CallState and a duration; the two constructors
 * differ only in whether a duration is given.
 */
package com.jalranex.droidtranslator.model.events.messaging;

import com.jalranex.droidtranslator.model.CallMessage;

public class UpdateCallState {
    private final String account;
    private final String packetId;

    private final CallMessage.CallState state;
    /**
     * Not final, yet there is no setter, so it stays fixed after construction like the other
     * fields.
     */
    private long duration;

    public UpdateCallState(String account, String packetId, CallMessage.CallState state) {
        this.account = account;
        this.packetId = packetId;
        this.state = state;
        // Without an explicit duration it stays 0.
        this.duration = 0;
    }

    public UpdateCallState(String account, String packetId, CallMessage.CallState state, long duration) {
        this.account = account;
        this.packetId = packetId;
        this.state = state;
        this.duration = duration;
    }

    public String getAccount() {
        return account;
    }

    public String getPacketId() {
        return packetId;
    }

    public CallMessage.CallState getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }
}
