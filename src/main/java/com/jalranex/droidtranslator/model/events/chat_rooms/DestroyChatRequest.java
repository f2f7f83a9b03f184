/*
 * Immutable request to destroy a chat room for an account and a contact. Alongside the account,
 * contact and room values it carries a sendReject flag, and all four are fixed in the constructor.
 */
package com.jalranex.droidtranslator.model.events.chat_rooms;

public class DestroyChatRequest
{
    private final String accountId;
    private final String contactId;
    private final String room;
    /**
     * Only stored here and returned by isSendReject; this class does nothing further with it.
     */
    private final boolean sendReject;

    public DestroyChatRequest(String accountId, String contactId, String room, boolean sendReject)
    {
        this.accountId = accountId;
        this.contactId = contactId;
        this.room = room;
        this.sendReject = sendReject;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public String getContactId()
    {
        return contactId;
    }

    public String getRoom()
    {
        return room;
    }

    public boolean isSendReject()
    {
        return sendReject;
    }
}
