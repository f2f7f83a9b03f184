package com.jalranex.droidtranslator.retrofit_helper.models;

import com.google.gson.annotations.SerializedName;

/**
 * Common body of the REST replies. The success flag is the server's own verdict, apart from the
 * HTTP status; it stays false when the key is missing.
 */
public class ServiceResponse {
    @SerializedName("success")
    private boolean successful;

    public boolean isSuccessful() {
        return successful;
    }
}
