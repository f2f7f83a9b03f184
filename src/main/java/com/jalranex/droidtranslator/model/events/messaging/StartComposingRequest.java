/*
 * Carries a single contact login, fixed at construction and exposed through its getter.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class StartComposingRequest {

    private final String contactLogin;

    public StartComposingRequest(String contactLogin) {
        this.contactLogin = contactLogin;
    }

    public String getContactLogin() {
        return contactLogin;
    }
}
