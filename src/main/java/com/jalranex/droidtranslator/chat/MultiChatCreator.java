/*
 * Stores a chat title and participant JIDs, then createChat asks the RoomManager_ singleton,
 * obtained with the application context, to create a multi-user chat and returns its Observable of
 * ChatRoom.
 */
package com.jalranex.droidtranslator.chat;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.xmpp.RoomManager_;

import io.reactivex.Observable;

import java.util.List;

public class MultiChatCreator {

    private final String title;
    private final List<String> participantJids;

    public MultiChatCreator(String title, List<String> participantJids) {
        this.title = title;
        this.participantJids = participantJids;
    }

    /**
     * Needs DROTRApp.onCreate to have run first, because getAppContext is null before then.
     */
    public Observable<ChatRoom> createChat() {
        return RoomManager_.getInstance_(DROTRApp.getAppContext()).createNewMultiChat(this.title, this.participantJids);
    }
}
