package com.jalranex.droidtranslator.model.events.group_chat;

/**
 * Вызывается когда любой участник покинет группу
 */

public class UserLeaved {
}
