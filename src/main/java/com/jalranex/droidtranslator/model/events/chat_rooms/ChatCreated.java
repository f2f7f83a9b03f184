/*
 * Response event signalling the result of creating a chat room, forwarding the success flag and
 * error message to ResponseEvent.
 */
package com.jalranex.droidtranslator.model.events.chat_rooms;

import com.jalranex.droidtranslator.model.events.ResponseEvent;

/**
 * The chat room has been created
 */
public class ChatCreated extends ResponseEvent
{
    public ChatCreated(boolean isSuccessful, String errorMessage)
    {
        super(isSuccessful, errorMessage);
    }
}
