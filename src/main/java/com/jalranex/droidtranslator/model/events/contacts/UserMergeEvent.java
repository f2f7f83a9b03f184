package com.jalranex.droidtranslator.model.events.contacts;

/**
 * Будет вызван, когда дубликатам аккаунтов нужно объединиться
 */
public class UserMergeEvent {

}
