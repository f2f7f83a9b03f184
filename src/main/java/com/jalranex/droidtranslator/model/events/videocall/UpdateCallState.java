/*
 * Immutable record of an account, a packet id, an integer state and a duration; all four fields
 * are final.
 */
package com.jalranex.droidtranslator.model.events.videocall;

public class UpdateCallState {
    private final String mAccount;
    private final String mPacketId;
    private final int mDuration;
    private final int mState;


    /**
     * Three-argument form with the duration fixed at 0, so readers cannot tell it apart from a
     * real duration of zero.
     */
    public UpdateCallState(String account, String packetId, int state) {
        this.mAccount = account;
        this.mPacketId = packetId;
        this.mState = state;
        mDuration = 0;
    }

    public UpdateCallState(String account, String packetId, int state, int duration) {
        this.mAccount = account;
        this.mPacketId = packetId;
        this.mState = state;
        this.mDuration = duration;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getPacketId() {
        return mPacketId;
    }

    public int getState() {
        return mState;
    }

    public int getDuration() {
        return mDuration;
    }
}
