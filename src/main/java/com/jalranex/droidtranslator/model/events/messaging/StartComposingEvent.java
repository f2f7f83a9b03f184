/*
 * Result event carrying a contact login and a peer id on top of the success flag and error message
 * held by ResponseEvent.
 */
package com.jalranex.droidtranslator.model.events.messaging;

import com.jalranex.droidtranslator.model.events.ResponseEvent;

public class StartComposingEvent extends ResponseEvent {

    private final String contactLogin;
    private final String peerId;

    /**
     * In the three-argument form peerId is set to contactLogin, so both getters return the same
     * value.
     */
    public StartComposingEvent(boolean success, String errorMessage, String contactLogin) {
        super(success, errorMessage);
        this.contactLogin = contactLogin;
        peerId = contactLogin;
    }
    public StartComposingEvent(boolean success, String errorMessage, String contactLogin, String peerId) {
        super(success, errorMessage);
        this.contactLogin = contactLogin;
        this.peerId = peerId;
    }

    public String getContactLogin() {
        return contactLogin;
    }

    public String getPeerId() {
        return peerId;
    }
}
