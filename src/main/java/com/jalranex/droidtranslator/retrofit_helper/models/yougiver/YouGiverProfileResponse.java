/*
 * Response holding a status, a message and a YouGiverProfile payload, with getters only.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.yougiver;

import com.google.gson.annotations.SerializedName;
import com.jalranex.droidtranslator.model.yougiver.YouGiverProfile;

public class YouGiverProfileResponse {
    private String status;
    private String message;
    /**
     * Gson maps the JSON key "data" onto this field, so the payload keeps that key while the
     * getter is named for the profile.
     */
    @SerializedName("data")
    private YouGiverProfile profile;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public YouGiverProfile getProfile() {
        return profile;
    }
}
