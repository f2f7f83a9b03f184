/*
 * Describes one chat room entry as Gson reads it from JSON, including a summary of its latest
 * message and the unread count. The public fields keep the full values given to the constructor or
 * JSON, while the two JID getters return only the local part computed by JidUtils. ownerJid has no
 * getter, so code reads the raw field.
 */
package com.jalranex.droidtranslator.data.dto;

import com.google.gson.annotations.SerializedName;
import com.jalranex.droidtranslator.util.JidUtils;

public class ChatRoomRecord {
    @SerializedName("account_jid")
    public String accountJid;

    @SerializedName("owner_jid")
    public String ownerJid;

    @SerializedName("peer_jid")
    public String peerJid;

    /**
     * Has no SerializedName, so Gson matches it under the key displayTitle.
     */
    public String displayTitle;

    @SerializedName("name")
    public String name;

    @SerializedName("message_id")
    public String lastMessageId;

    @SerializedName("most_recent_message_body")
    public String lastMessageBody;

    @SerializedName("most_recent_message_timestamp")
    public long lastMessageTimestamp;

    @SerializedName("most_recent_message_outgoing")
    public boolean lastMessageOutgoing;

    @SerializedName("unread_messages_count")
    public int unreadCount;

    /**
     * The accountJid field itself stays unchanged; only this getter trims the value, and it does
     * so on every call.
     */
    public String getAccountJid() {
        return JidUtils.getLocalPart(this.accountJid);
    }

    public String getPeerJid() {
        return JidUtils.getLocalPart(this.peerJid);
    }

    public ChatRoomRecord(String accountJid, String ownerJid, String peerJid, String displayTitle, String name, String lastMessageId, String lastMessageBody, long lastMessageTimestamp, boolean lastMessageOutgoing, int unreadCount) {
        this.accountJid = accountJid;
        this.ownerJid = ownerJid;
        this.peerJid = peerJid;
        this.displayTitle = displayTitle;
        this.name = name;
        this.lastMessageId = lastMessageId;
        this.lastMessageBody = lastMessageBody;
        this.lastMessageTimestamp = lastMessageTimestamp;
        this.lastMessageOutgoing = lastMessageOutgoing;
        this.unreadCount = unreadCount;
    }
}
