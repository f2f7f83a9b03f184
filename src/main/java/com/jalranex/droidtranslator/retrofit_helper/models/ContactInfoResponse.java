/*
 * Contact profile filled by Gson; every field except avatarLastUpdatedTime uses its own name as
 * the JSON key.
 */
package com.jalranex.droidtranslator.retrofit_helper.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactInfoResponse {
    public String about;
    public String gender;
    public String name;
    public String birthdate;
    public String os;
    public String language;
    public List<String> subLanguages;
    public String email;
    public String phone;
    public String country;
    /**
     * Gson's default handling reads a byte array from a JSON array of numbers.
     */
    public byte[] avatarBytes;
    @SerializedName("avatar_last_updated_time")
    public String avatarLastUpdatedTime;

}
