/*
 * Carries one active flag, set at construction and read through isActive, with no setter.
 */
package com.jalranex.droidtranslator.model.events.internal;

public class AutoReplyStateChanged {

    private boolean isActive;

    public AutoReplyStateChanged(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }
}
