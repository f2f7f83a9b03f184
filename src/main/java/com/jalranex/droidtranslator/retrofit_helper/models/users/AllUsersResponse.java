/*
 * ServiceResponse whose data holds two UserInfo lists, contacts and blacklist.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.google.gson.annotations.SerializedName;
import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse;

import java.util.List;

public class AllUsersResponse extends ServiceResponse{

    public class AllContactsData{
        public List<UserInfo> contacts;

        /**
         * Read from the blacklist key, while contacts uses its own field name.
         */
        @SerializedName("blacklist")
        public List<UserInfo> blackList;
    }


    public AllContactsData data;
}
