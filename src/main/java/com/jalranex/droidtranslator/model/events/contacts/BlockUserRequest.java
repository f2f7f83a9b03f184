/*
 * Immutable holder of an account id, a contact id and a block flag, all set once in the
 * constructor.
 */
package com.jalranex.droidtranslator.model.events.contacts;

public class BlockUserRequest {

    private final String accountId;
    private final String contactId;
    private final boolean block;

    public BlockUserRequest(String accountId, String contactId, boolean block) {
        this.accountId = accountId;
        this.contactId = contactId;
        this.block = block;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Returns the contactId constructor argument, although the getter is named for a user id.
     */
    public String getUserId() {
        return contactId;
    }

    public boolean isBlock() {
        return block;
    }
}
