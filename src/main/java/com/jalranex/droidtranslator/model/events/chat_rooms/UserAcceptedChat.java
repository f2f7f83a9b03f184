/*
 * Response event reporting whether the user confirmed the room creation, forwarding the success
 * flag and error message to ResponseEvent.
 */
package com.jalranex.droidtranslator.model.events.chat_rooms;

import com.jalranex.droidtranslator.model.events.ResponseEvent;

/**
 * User confirmed the room creation
 */
public class UserAcceptedChat extends ResponseEvent
{
    public UserAcceptedChat(boolean isSuccessful, String errorMessage)
    {
        super(isSuccessful, errorMessage);
    }
}
