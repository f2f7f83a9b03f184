package com.jalranex.droidtranslator.model.events.group_chat;

import com.jalranex.droidtranslator.model.UserActionMessage;

/**
 * The current user was removed from a group chat; msg is the service message that tells it.
 */
public class UserRemoved {

    private final UserActionMessage msg;

    public UserRemoved(UserActionMessage msg) {
        this.msg = msg;
    }

    public UserActionMessage getMsg() {
        return msg;
    }
}
