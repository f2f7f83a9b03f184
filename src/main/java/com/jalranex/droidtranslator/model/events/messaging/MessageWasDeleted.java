package com.jalranex.droidtranslator.model.events.messaging;

/**
 * Сообщение помечется как удаленное
 */
public class MessageWasDeleted {

}
