package com.jalranex.droidtranslator.model.events.contacts;

/**
 * Request to remove one contact from the roster of one account.
 */
public class DeleteUserRequest {

    private final String accountId;
    private final String contactId;

    public DeleteUserRequest(String accountId, String contactId) {
        this.accountId = accountId;
        this.contactId = contactId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getContactId() {
        return contactId;
    }
}
