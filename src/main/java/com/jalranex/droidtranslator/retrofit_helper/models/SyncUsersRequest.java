/*
 * Request body that sends the given collection of mails and phones under the contacts key.
 */
package com.jalranex.droidtranslator.retrofit_helper.models;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class SyncUsersRequest {
    public SyncUsersRequest(Collection<String> mailsAndPhones) {
        this.mailsAndPhones = mailsAndPhones;
    }

    @SerializedName("contacts")
    public Collection<String> mailsAndPhones;
}
