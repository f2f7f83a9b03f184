/*
 * Search result holding the users array read by Gson; the getter and setter share that array
 * itself rather than a copy.
 */
package com.jalranex.droidtranslator.retrofit_helper.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchAnyResponse {
    @Expose
    @SerializedName("users")
    private UserId[] users;

    public UserId[] getUsers() {
        return users;
    }

    public void setUsers(UserId[] users) {
        this.users = users;
    }
}
