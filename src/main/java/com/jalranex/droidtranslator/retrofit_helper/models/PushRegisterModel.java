package com.jalranex.droidtranslator.retrofit_helper.models;

import com.google.gson.a.a_2;
import com.google.gson.a.c;
import com.jalranex.droidtranslator.retrofit_helper.models.auth.TokenAuthRequest;

/**
 * Adds user_id and app_version to the inherited provider and token. All four are set only in
 * constructors, and there are no setters.
 */
public class PushRegisterModel extends TokenAuthRequest {
    @a_2
    @c(a = "user_id")
    private String id;

    @a_2
    @c(a = "app_version")
    private String versionCode;

    public PushRegisterModel(String provider, String token, String id, String versionCode) {
        super(provider, token);
        this.id = id;
        this.versionCode = versionCode;
    }

    public String getId() {
        return id;
    }

    public String getVersionCode() {
        return versionCode;
    }
}
