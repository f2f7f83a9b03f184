package com.jalranex.droidtranslator.model.events.internal;

/**
 * Вызывается когда залогинились и создана XMPP connection
 */
public class LoggedInEvent {

}
