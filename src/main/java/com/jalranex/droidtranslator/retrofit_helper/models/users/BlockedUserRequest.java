/*
 * Request body that sends one user id under the blockedUser key; the no-arg constructor leaves it
 * null.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.google.gson.annotations.SerializedName;

public class BlockedUserRequest {
    @SerializedName("blockedUser")
    public String userId;

    public BlockedUserRequest() {
    }

    public BlockedUserRequest(String userId) {
        this.userId = userId;
    }
}
