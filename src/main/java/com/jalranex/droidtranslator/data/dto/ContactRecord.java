/*
 * Pairs a user JID with a peer JID and a localName for one contact entry, and the JID getters
 * return only the local part through JidUtils.
 */
package com.jalranex.droidtranslator.data.dto;

import com.google.gson.annotations.SerializedName;
import com.jalranex.droidtranslator.util.JidUtils;

public class ContactRecord {
    @SerializedName("user_jid")
    public String userJid;

    @SerializedName("peer_jid")
    public String peerJid;

    /**
     * Has no SerializedName, so the JSON key must be localName exactly.
     */
    public String localName;

    public String getUserJid() {
        return JidUtils.getLocalPart(this.userJid);
    }

    public String getPeerJid() {
        return JidUtils.getLocalPart(this.peerJid);
    }

    public String getLocalName() {
        return localName;
    }

    public ContactRecord(String userJid, String peerJid, String localName) {
        this.userJid = userJid;
        this.peerJid = peerJid;
        this.localName = localName;
    }
}
