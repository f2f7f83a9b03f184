/*
 * Result event that adds a contact login and a contacts-list flag to the success flag and error
 * message held by ResponseEvent.
 */
package com.jalranex.droidtranslator.model.events.contacts;

import com.jalranex.droidtranslator.model.events.ResponseEvent;

/**
 * Будет вызвано при изменении контакта
 */
public class UsersDataChanged extends ResponseEvent {

    private final String contactLogin;
    private final boolean isForContactsList;

    public UsersDataChanged(boolean success, String errorMessage, String contactLogin, boolean isForContactsList) {
        // The success flag and error message are handed to the ResponseEvent constructor.
        super(success, errorMessage);
        this.contactLogin = contactLogin;
        this.isForContactsList = isForContactsList;
    }

    public String getContactLogin() {
        return contactLogin;
    }

    public boolean isForContactsList() {
        return isForContactsList;
    }
}
