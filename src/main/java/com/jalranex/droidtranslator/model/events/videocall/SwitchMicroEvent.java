/*
 * Holds one boolean fixed at construction, since no setter exists; both true and false are
 * accepted.
 */
package com.jalranex.droidtranslator.model.events.videocall;

/**
 * Событие для отключения/включения микрофона
 */
public class SwitchMicroEvent {
    private boolean enable;

    public SwitchMicroEvent(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
