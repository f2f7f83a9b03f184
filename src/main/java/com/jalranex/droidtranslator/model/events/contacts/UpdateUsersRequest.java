/*
 * Carries a single account string, fixed at construction and read back through its getter.
 */
package com.jalranex.droidtranslator.model.events.contacts;

public class UpdateUsersRequest {

    private final String account;

    public UpdateUsersRequest(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}
