package com.jalranex.droidtranslator.model.events.internal;

/**
 * При успешном соединении сначала будет вызываться {@link Connected}, а затем {@link Authenticated}
 */
public class Connected {
}
