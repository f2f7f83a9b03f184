/*
 * Auth request body holding a provider and a token, both marked Expose. With no setters, both are
 * fixed at construction, and PushRegisterModel builds on this class.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokenAuthRequest {
    @Expose
    @SerializedName("provider")
    private String provider;

    @Expose
    @SerializedName("token")
    private String token;

    public String getProvider() {
        return provider;
    }

    public String getToken() {
        return token;
    }

    public TokenAuthRequest(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
