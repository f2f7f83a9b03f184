package com.jalranex.droidtranslator.model.events.contacts;

/**
 * Request to add one user to the roster of one account.
 */
public class AddUserRequest {

    private final String accountId;
    private final String userId;

    public AddUserRequest(String accountId, String userId) {
        this.accountId = accountId;
        this.userId = userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }
}
