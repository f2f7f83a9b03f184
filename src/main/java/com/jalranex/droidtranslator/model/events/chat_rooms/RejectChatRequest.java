/*
 * Immutable request to reject a chat, naming the account, the contact and the room. Unlike the
 * accept and destroy requests, it carries no flags.
 */
package com.jalranex.droidtranslator.model.events.chat_rooms;

public class RejectChatRequest
{
    private final String accountId;
    private final String contactId;
    private final String room;

    public RejectChatRequest(String accountId, String contactId, String room)
    {
        this.accountId = accountId;
        this.contactId = contactId;
        this.room = room;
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
}
