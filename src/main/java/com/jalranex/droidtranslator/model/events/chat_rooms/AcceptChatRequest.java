/*
 * Immutable request to accept a chat, naming the account, the contact, the room and its type, plus
 * a camera flag. Each value is set once in the constructor and returned by its getter.
 */
package com.jalranex.droidtranslator.model.events.chat_rooms;

public class AcceptChatRequest
{
    private final String accountId;
    private final String contactId;
    private final String room;
    private final String type;
    /**
     * A primitive boolean, so callers must always state it explicitly and it can never be null.
     */
    private final boolean cameraEnabled;

    public AcceptChatRequest(String accountId, String contactId, String room, String type, boolean cameraEnabled)
    {
        this.accountId = accountId;
        this.contactId = contactId;
        this.room = room;
        this.type = type;

        this.cameraEnabled = cameraEnabled;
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

    public String getType()
    {
        return type;
    }

    public boolean isCameraEnabled() {return cameraEnabled;}
}
