package com.jalranex.droidtranslator.model.events.messaging;

/**
 * Событие для показа времени последнего сообщения в чат-боксе
 */
public class ShowLastMessageTime {
}
