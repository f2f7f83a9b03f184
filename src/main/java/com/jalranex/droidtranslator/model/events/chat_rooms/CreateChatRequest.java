/*
 * Immutable request to create a chat room, holding the account id, the contact's login, a room
 * name and a type, each set once in the constructor.
 */
package com.jalranex.droidtranslator.model.events.chat_rooms;

/**
 * Request for the creating new chat room
 */
public class CreateChatRequest
{
    private final String accountId;
    /**
     * Identifies the contact by login, whereas the accept, destroy and reject requests take a
     * contact id.
     */
    private final String contactLogin;
    private final String room;
    private final String type;

    public CreateChatRequest(String accountId, String contactLogin, String room, String type)
    {
        this.accountId = accountId;
        this.contactLogin = contactLogin;
        this.room = room;
        this.type = type;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public String getContactLogin()
    {
        return contactLogin;
    }

    public String getRoom()
    {
        return room;
    }

    public String getType()
    {
        return type;
    }
}
