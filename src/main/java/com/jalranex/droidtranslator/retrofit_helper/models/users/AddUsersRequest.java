/*
 * Request body that adds a contact by jid together with group names; the empty constructor leaves
 * both fields to be filled later.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.google.gson.annotations.SerializedName;

public class AddUsersRequest {
    @SerializedName("jid")
    public String contactJid;

    public String[] groups;

    public AddUsersRequest() {
    }

    public AddUsersRequest(String contactJid, String[] groups) {
        this.contactJid = contactJid;
        this.groups = groups;
    }
}
