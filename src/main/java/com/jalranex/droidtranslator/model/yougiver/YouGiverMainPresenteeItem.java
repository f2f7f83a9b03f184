/*
 * An item flagged as a button, a header, both or neither, which may carry a User contact. Every
 * field is mutable through its setter.
 */
package com.jalranex.droidtranslator.model.yougiver;

import com.jalranex.droidtranslator.model.User;

public class YouGiverMainPresenteeItem {
    private boolean isButton;
    private boolean isHeader;
    private User contact;

    /**
     * Nothing prevents both flags from being true at once, or contact from being null, so readers
     * must handle those cases.
     */
    public YouGiverMainPresenteeItem(boolean isButton, boolean isHeader, User contact) {
        this.isButton = isButton;
        this.isHeader = isHeader;
        this.contact = contact;
    }

    public boolean isButton() {
        return isButton;
    }

    public void setButton(boolean button) {
        isButton = button;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public User getContact() {
        return contact;
    }

    public void setContact(User contact) {
        this.contact = contact;
    }
}
