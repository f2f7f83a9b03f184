package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A contact card shared with the user "to", posted to api/v1/drotr/share-contact/. The keys are
 * those of the share_contact push: name, avatar_id, email and phones.
 */
public class SharedUserRequest {

    @SerializedName("id")
    private String id;

    @SerializedName("to")
    private String to;

    @SerializedName("name")
    private String name;

    @SerializedName("avatar_id")
    private String contactJid;

    @SerializedName("email")
    private List<String> email;

    @SerializedName("phones")
    private List<String> tel;

    public SharedUserRequest(String id, String to, String name, String contactJid, List<String> email, List<String> tel) {
        this.id = id;
        this.to = to;
        this.name = name;
        this.contactJid = contactJid;
        this.email = email;
        this.tel = tel;
    }

    public String getTo() {
        return to;
    }

    public String getName() {
        return name;
    }

    public String getContactJid() {
        return contactJid;
    }

    public List<String> getEmail() {
        return email;
    }

    public List<String> getTel() {
        return tel;
    }
}
