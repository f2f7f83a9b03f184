/*
 * Pairs a message list with an unread count. Both are set once in the constructor, and the list is
 * kept by reference.
 */
package com.jalranex.droidtranslator.model;

import java.util.List;

public class ChatMessagesModel {

    private List<AbstractMessage> messages;

    private int unreadCount;

    public ChatMessagesModel(List<AbstractMessage> messages, int unreadCount) {
        this.messages = messages;
        this.unreadCount = unreadCount;
    }

    public List<AbstractMessage> getMessages() {
        return messages;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

}
