package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.google.gson.a.c;

public class FoundUser {
    public String id;
    /**
     * A single string holding either an email or a phone number.
     */
    @c(a = "email_or_phone")
    public String contactMailOrPhone;

}
