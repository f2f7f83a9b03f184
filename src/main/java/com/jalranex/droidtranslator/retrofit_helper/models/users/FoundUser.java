/*
 * Search result pairing an id with the value read from email_or_phone.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.google.gson.annotations.SerializedName;

public class FoundUser {
    public String id;
    @SerializedName("email_or_phone")
    public String contactMailOrPhone;

}
