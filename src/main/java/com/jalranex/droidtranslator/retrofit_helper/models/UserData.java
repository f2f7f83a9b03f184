/*
 * Read-only user profile filled by Gson. It has getters but no setters and no explicit
 * constructor, so its values come only from deserialization.
 */
package com.jalranex.droidtranslator.retrofit_helper.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserData {
    private String name;
    private String gender;
    private String birthdate;
    private String language;
    private List<String> subLanguages;
    private String email;
    private String os;
    private String country;
    /**
     * Alongside the single email field there are two lists, tel and emails. Their getters return
     * the stored lists, so a caller's changes alter this object.
     */
    private List<String> tel;
    private List<String> emails;
    /**
     * Only this field has a snake_case JSON key; the others use their field names.
     */
    @SerializedName("avatar_last_updated_time")
    private String avatarLastUpdatedTime;
    private String about;

    public String getOs() {
        return os;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLanguage() {
        return language;
    }

    public List<String> getSubLanguages() {
        return subLanguages;
    }

    public String getCountry() {
        return country;
    }

    public String getBirthdate() {
        return birthdate;
    }


    public String getAvatarLastUpdatedTime() {
        return avatarLastUpdatedTime;
    }

    public String getAbout() {
        return about;
    }

    public List<String> getEmails() {
        return emails;
    }

    public List<String> getTel() {
        return tel;
    }

    public String getEmail() {
        return email;
    }
}
