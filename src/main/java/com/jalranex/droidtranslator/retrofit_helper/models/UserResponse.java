package com.jalranex.droidtranslator.retrofit_helper.models;

/**
 * Reply of GET api/v1/drotr/users/vcard: the signed-in user's profile under the key data.
 */
public class UserResponse extends ServiceResponse {
    private UserData data;

    public UserData getData() {
        return data;
    }
}
