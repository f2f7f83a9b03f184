package com.jalranex.droidtranslator.retrofit_helper.models.room;

/**
 * Body of POST v1/drotr/rooms/{id}/users: the JIDs of all users to add at once.
 */
public class InviteUserListRequest {
    private String[] users;

    public InviteUserListRequest(String[] users) {
        this.users = users;
    }
}
