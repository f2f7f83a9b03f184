package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.google.gson.a.c;
import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse;

import java.util.List;

public class SearchUsersResponse extends ServiceResponse {

    /**
     * Users arrive under the key found, and the field is null when that key is absent.
     */
    @c(a = "found")
    public List<UserInfo> foundUsers;
}
