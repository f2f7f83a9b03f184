/*
 * Holds one user's profile as read from JSON: display name, email and phone lists, job details,
 * extra languages, timezone, nickname, status, rank and unread count, tied to an account JID. Keys
 * named in the annotations map to their fields, and every other field is matched by its Java name.
 * The two JID getters return local parts through JidUtils, while the public fields keep the raw
 * values.
 */
package com.jalranex.droidtranslator.data.dto;

import com.google.gson.annotations.SerializedName;
import com.jalranex.droidtranslator.model.EmailModel;
import com.jalranex.droidtranslator.model.PhoneModel;
import com.jalranex.droidtranslator.util.JidUtils;

import java.util.List;

public class UserRecord {

    @SerializedName("account_jid")
    public String accountJid;
    @SerializedName("user_jid")
    public String userJid;

    @SerializedName("display_name")
    public String displayName;
    @SerializedName("emails")
    public List<EmailModel> emails;
    @SerializedName("phones")
    public List<PhoneModel> phones;
    /**
     * jobTitle, department, address, timezone, status and rank have no SerializedName, so their
     * JSON keys must match these camelCase names exactly.
     */
    public String jobTitle;
    public String department;
    public String address;
    @SerializedName("additional_languages")
    public List<String> additionalLanguages;
    public String timezone;
    @SerializedName("nickname")
    public String nickname;

    public String status;
    public int rank;
    @SerializedName("unread_messages")
    public int unreadMessages;

    /**
     * The accountJid field itself is left as stored; only this getter and getUserJid trim the
     * value.
     */
    public String getAccountJid() {
        return JidUtils.getLocalPart(this.accountJid);
    }

    public String getUserJid() {
        return JidUtils.getLocalPart(this.userJid);
    }

    public UserRecord(String accountJid,
                      String userJid,
                      String displayName,
                      List<EmailModel> emails,
                      List<PhoneModel> phones,
                      String jobTitle,
                      String department,
                      String address,
                      List<String> additionalLanguages,
                      String timezone,
                      String nickname,
                      String status,
                      int rank,
                      int unreadMessages
    ) {
        this.accountJid = accountJid;
        this.userJid = userJid;
        this.displayName = displayName;
        this.emails = emails;
        this.phones = phones;
        this.jobTitle = jobTitle;
        this.department = department;
        this.address = address;
        this.additionalLanguages = additionalLanguages;
        this.timezone = timezone;
        this.nickname = nickname;
        this.status = status;
        this.rank = rank;
        this.unreadMessages = unreadMessages;
    }
}
