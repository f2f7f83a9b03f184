/*
 * ServiceResponse whose data key holds a single UserInfo profile.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.google.gson.annotations.SerializedName;
import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse;

public class UserInfoResponse extends ServiceResponse {

    @SerializedName("data")
    public UserInfo userInfo;

}
