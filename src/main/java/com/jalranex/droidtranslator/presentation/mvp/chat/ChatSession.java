/*
 * Groups a chat's user, room and message model into one object that has getters only, so all three
 * stay as they were set at construction.
 */
package com.jalranex.droidtranslator.presentation.mvp.chat;

import com.jalranex.droidtranslator.model.ChatMessagesModel;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.model.User;

public class ChatSession {

    private User user;
    private ChatRoom room;
    private ChatMessagesModel messages = null;

    /**
     * Package-private, so only classes in the chat package can create a session.
     */
    ChatSession(User user, ChatRoom room, ChatMessagesModel messages) {

        this.user = user;
        this.room = room;
        this.messages = messages;
    }

    public ChatMessagesModel getMessages() {
        return messages;
    }

    public User getUser() {
        return user;
    }

    public ChatRoom getRoom() {
        return room;
    }
}
