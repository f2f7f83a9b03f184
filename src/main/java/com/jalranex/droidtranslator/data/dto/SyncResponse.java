/*
 * Bundles one sync payload read from JSON: the current user JID plus lists of messages, users,
 * chat rooms and contacts, each stored under the key its annotation names.
 */
package com.jalranex.droidtranslator.data.dto;

import com.google.gson.annotations.SerializedName;
import com.jalranex.droidtranslator.util.JidUtils;

import java.util.List;

public class SyncResponse {

    @SerializedName("current_user_jid")
    public String currentUserJid;

    /**
     * Has no annotation, so the JSON key is messages.
     */
    public List<MessageRecord> messages;

    @SerializedName("users")
    public List<UserRecord> users;

    @SerializedName("chats_rooms")
    public List<ChatRoomRecord> chatRooms;

    @SerializedName("chats_contacts")
    public List<ContactRecord> contacts;

    /**
     * Transient, so it is not filled from JSON; only the constructor or later code sets it.
     */
    public transient List<String> pendingJids;

    /**
     * Returns the local part of the stored JID, while the public field keeps the full value.
     */
    public String getCurrentUserJid() {
        return JidUtils.getLocalPart(this.currentUserJid);
    }

    public SyncResponse(String currentUserJid,
                        List<MessageRecord> messages,
                        List<UserRecord> users,
                        List<ChatRoomRecord> chatRooms,
                        List<ContactRecord> contacts,
                        List<String> pendingJids
                        ) {
        this.currentUserJid = currentUserJid;
        this.messages = messages;
        this.users = users;
        this.chatRooms = chatRooms;
        this.contacts = contacts;
        this.pendingJids = pendingJids;
    }
}
