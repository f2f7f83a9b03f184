/*
 * Immutable request to leave a room, holding the room and account strings. The constructor takes
 * the room first, then the account.
 */
package com.jalranex.droidtranslator.model.events.chat_rooms;

public class LeaveChatRequest
{

    private final String room;
    private final String account;

    public LeaveChatRequest (String room, String account) {
        this.room = room;
        this.account = account;
    }

    public String getRoom ()
    {
        return room;
    }

    public String getAccount ()
    {
        return account;
    }

}
