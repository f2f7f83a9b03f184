package com.jalranex.droidtranslator.retrofit_helper.models.room;

/**
 * Body of POST rooms/{id}/users: the full JID of the user to add.
 */
public class InviteNewUser {
    private String user;

    public InviteNewUser(String user) {
        this.user = user;
    }
}
