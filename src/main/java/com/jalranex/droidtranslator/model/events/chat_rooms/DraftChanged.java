package com.jalranex.droidtranslator.model.events.chat_rooms;

/**
 * Event to notify interested components that message in the chat input field has been changed
 */
public class DraftChanged
{

}
