/*
 * User profile read by Gson, with snake_case keys only for the avatar time and the two Boolean
 * flags.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserInfo {


    public String jid;
    public List<String> emails;
    public List<String> phones;
    public String name;
    public String gender;
    public String birthdate;
    public String country;
    public String language;
    public List<String> subLanguages;
    public String about;
    @SerializedName("avatar_last_updated_time")
    public String avatarLastUpdatedTime;
    public byte[] avatarBytes;
    public String os;
    public String status;
    /**
     * Boxed Boolean, so a missing key leaves null, which differs from false.
     */
    @SerializedName("is_contact")
    public Boolean isContact;
    @SerializedName("is_blocked")
    public Boolean isBlocked;


    public String getContactId() {
        // Returns the part before the first @, so u1@host gives u1 and a jid without @ is returned
        // whole. A null jid throws, and the catch turns that into null.
        try {
            return jid.split("@")[0];
        } catch (Exception ignored) {
        }
        return null;
    }
}
