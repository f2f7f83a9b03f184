/*
 * Immutable pair of an account id and a peer id, both set only by the constructor and exposed
 * through getters.
 */
package com.jalranex.droidtranslator.model.events.contacts;

public class ClearUserRequest {
    private final String accountId;
    private final String peerId;

    public ClearUserRequest(String accountId, String peerId) {
        this.accountId = accountId;
        this.peerId = peerId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getPeerId() {
        return peerId;
    }
}
