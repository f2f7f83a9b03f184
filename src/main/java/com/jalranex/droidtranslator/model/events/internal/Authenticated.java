package com.jalranex.droidtranslator.model.events.internal;

/**
 * Вызывается при успешной аутентификации после соединения
 */
public class Authenticated {
}
