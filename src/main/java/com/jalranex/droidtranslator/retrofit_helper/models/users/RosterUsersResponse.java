/*
 * ServiceResponse carrying the roster list.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.google.gson.annotations.SerializedName;
import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class RosterUsersResponse extends ServiceResponse {

    /**
     * Starts as an empty list, so a reply without a roster key leaves it empty rather than null.
     */
    @SerializedName("roster")
    public List<RosterUser> rosterUsers = new ArrayList<>(0);

}
