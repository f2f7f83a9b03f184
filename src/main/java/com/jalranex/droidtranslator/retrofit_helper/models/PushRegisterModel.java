/*
 * Push registration payload that extends TokenAuthRequest. Its JSON carries provider and token
 * from the parent plus user_id and app_version from this class.
 */
package com.jalranex.droidtranslator.retrofit_helper.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalranex.droidtranslator.retrofit_helper.models.auth.TokenAuthRequest;

public class PushRegisterModel extends TokenAuthRequest {
    /**
     * Expose only takes effect for a Gson built with excludeFieldsWithoutExposeAnnotation; all
     * four fields across both classes carry it.
     */
    @Expose
    @SerializedName("user_id")
    private String id;

    @Expose
    @SerializedName("app_version")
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
