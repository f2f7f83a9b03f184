/*
 * Immutable pair of an account and a list of jids; the list reference is stored and returned as
 * given, without a copy.
 */
package com.jalranex.droidtranslator.model.events.contacts;

import java.util.List;

public class SearchUsersRequest {

    private final String account;
    private final List<String> jids;

    public SearchUsersRequest(String account, List<String> jids) {
        this.account = account;
        this.jids = jids;
    }

    public String getAccount() {
        return account;
    }

    public List<String> getJids() {
        return jids;
    }
}
