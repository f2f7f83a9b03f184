/*
 * ServiceResponse whose found key holds users as UserInfo objects; the list stays null when that
 * key is absent.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.google.gson.annotations.SerializedName;
import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse;

import java.util.List;

public class SearchUsersResponse extends ServiceResponse {

    @SerializedName("found")
    public List<UserInfo> foundUsers;
}
