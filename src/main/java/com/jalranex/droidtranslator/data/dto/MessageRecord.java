/*
 * Carries one chat message as mapped by Gson: original and translated text, direction and delivery
 * flags, a location, call details, attachment data and sticker fields. The three JID fields are
 * private, so code writes them through setters and reads back only their local parts.
 */
package com.jalranex.droidtranslator.data.dto;

import com.google.gson.annotations.SerializedName;
import com.jalranex.droidtranslator.util.JidUtils;

public class MessageRecord {

    @SerializedName(value = "sender_jid")
    private String senderJid;

    @SerializedName(value = "receiver_jid")
    private String receiverJid;

    @SerializedName(value = "peer_jid")
    private String peerJid;

    @SerializedName("body")
    public String body;

    @SerializedName("body_translated")
    public String bodyTranslated;

    @SerializedName("message_id")
    public String messageId;

    @SerializedName("timestamp")
    public long timestamp;

    /**
     * This field and latitude, longitude, state, delivered, contentType and mediaPath have no
     * SerializedName, so Gson matches them under their Java names.
     */
    public boolean outgoing;

    public double latitude;

    public double longitude;

    public int state;

    public boolean delivered;

    @SerializedName("call_type")
    public int callType;

    public String contentType;

    @SerializedName("file_name")
    public String fileName;

    @SerializedName("file_size")
    public long fileSize;

    /**
     * Transient, so Gson never reads it from JSON or writes it out; code has to set it after
     * deserialization.
     */
    public transient String localPath;

    @SerializedName("file_id")
    public String fileId;

    @SerializedName("call_duration")
    public long callDuration;

    // Sticker composite fields
    @SerializedName("sticker_author")
    public String stickerAuthor;

    @SerializedName("sticker_free")
    public int stickerFree;

    @SerializedName("sticker_id")
    public long stickerId;

    @SerializedName("sticker_price")
    public double stickerPrice;

    @SerializedName("sticker_box_name")
    public String stickerBoxName;

    public String mediaPath;

    /**
     * A value stored with setSenderJid is not read back unchanged, because this getter passes it
     * through JidUtils.getLocalPart; the peer and receiver getters behave the same way.
     */
    public String getSenderJid() {
        return JidUtils.getLocalPart(this.senderJid);
    }

    public String getReceiverJid() {
        return JidUtils.getLocalPart(this.receiverJid);
    }

    public String getPeerJid() {
        return JidUtils.getLocalPart(this.peerJid);
    }

    public void setSenderJid(String senderJid) {
        this.senderJid = senderJid;
    }

    public void setReceiverJid(String receiverJid) {
        this.receiverJid = receiverJid;
    }

    public void setPeerJid(String peerJid) {
        this.peerJid = peerJid;
    }
}
