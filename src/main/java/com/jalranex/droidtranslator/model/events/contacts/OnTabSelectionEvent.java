/*
 * Carries one selection flag, set at construction; there is no setter, so it never changes.
 */
package com.jalranex.droidtranslator.model.events.contacts;

public class OnTabSelectionEvent {

    private boolean isSelected;

    public OnTabSelectionEvent(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isSelected() {
        return isSelected;
    }
}
