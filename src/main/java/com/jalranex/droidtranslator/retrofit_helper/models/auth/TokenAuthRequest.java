package com.jalranex.droidtranslator.retrofit_helper.models.auth;

import com.google.gson.a.a_2;
import com.google.gson.a.c;

/**
 * A provider and token pair. There are no setters, so both are fixed after construction.
 */
public class TokenAuthRequest {
    @a_2
    @c(a = "provider")
    private String provider;

    @a_2
    @c(a = "token")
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
