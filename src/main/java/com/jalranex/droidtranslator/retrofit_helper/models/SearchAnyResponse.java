package com.jalranex.droidtranslator.retrofit_helper.models;

import com.google.gson.a.a_2;
import com.google.gson.a.c;

public class SearchAnyResponse {
    @a_2
    @c(a = "users")
    private UserId[] users;

    /**
     * Returns the stored array itself, and null when users was absent.
     */
    public UserId[] getUsers() {
        return users;
    }

    public void setUsers(UserId[] users) {
        this.users = users;
    }
}
