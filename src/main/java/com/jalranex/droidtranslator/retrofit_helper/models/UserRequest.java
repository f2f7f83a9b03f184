package com.jalranex.droidtranslator.retrofit_helper.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Profile update sent to the vcard endpoint. Same keys as UserData, except that email and tel
 * both go out as lists. Unset fields are null and Gson leaves them out.
 */
public class UserRequest {
    public String name;
    public String gender;
    public String birthdate;
    public String language;
    public List<String> subLanguages;
    public List<String> email;
    public String os;
    public String country;
    public List<String> tel;
    @SerializedName("avatar_last_updated_time")
    public String avatarLastUpdatedTime;
    public String about;
}
