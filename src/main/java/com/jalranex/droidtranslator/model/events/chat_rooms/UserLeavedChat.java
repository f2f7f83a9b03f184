/*
 * Response event reporting that the contact left the room, forwarding the success flag and error
 * message to ResponseEvent.
 */
package com.jalranex.droidtranslator.model.events.chat_rooms;

import com.jalranex.droidtranslator.model.events.ResponseEvent;

/**
 * The contact has left the room
 */
public class UserLeavedChat extends ResponseEvent
{
    public UserLeavedChat(boolean isSuccessful, String errorMessage)
    {
        super(isSuccessful, errorMessage);
    }
}
