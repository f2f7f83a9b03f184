package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.google.gson.a.c;
import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse;

public class UserInfoResponse extends ServiceResponse {

    /**
     * The user payload sits under the key data.
     */
    @c(a = "data")
    public UserInfo userInfo;

}
