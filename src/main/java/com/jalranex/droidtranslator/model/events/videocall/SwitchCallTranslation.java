/*
 * Carries a single read-only on/off flag set at construction.
 */
package com.jalranex.droidtranslator.model.events.videocall;

public class SwitchCallTranslation {
    /**
     * The false initializer is always overwritten by the constructor argument.
     */
    private boolean isEnabled = false;

    public SwitchCallTranslation(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
