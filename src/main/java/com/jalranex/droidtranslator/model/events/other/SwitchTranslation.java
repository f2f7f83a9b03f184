/*
 * Carries an on/off flag together with a peer identifier. Both fields stay mutable through
 * setters, so whoever holds an instance can change it after construction.
 */
package com.jalranex.droidtranslator.model.events.other;

public class SwitchTranslation {
    private boolean enable;
    private String peerId;

    public SwitchTranslation(boolean enable, String peerId) {
        this.enable = enable;
        this.peerId = peerId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }
}
