package com.jalranex.droidtranslator.model.events.messaging;

/**
 * Событие для скрытия времени последнего сообщения в чат-боксе
 */
public class HideLastMessageTime {
}
