/*
 * Response event for a declined room creation that carries the id of the rejected room, besides
 * the success flag and error message.
 */
package com.jalranex.droidtranslator.model.events.chat_rooms;

import com.jalranex.droidtranslator.model.events.ResponseEvent;

/**
 * User declined the room creation
 */
public class UserRejectedChat extends ResponseEvent
{
    private String roomId;

    public UserRejectedChat(boolean isSuccessful, String errorMessage, String roomId)
    {
        super(isSuccessful, errorMessage);
        this.roomId = roomId;
    }

    public String getRoomId()
    {
        return roomId;
    }
}
