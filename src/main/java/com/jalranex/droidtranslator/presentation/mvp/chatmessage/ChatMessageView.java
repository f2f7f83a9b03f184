/*
 * Callbacks the chat message presenter uses to drive the pop-up: showing the message, opening
 * files, images and chats, starting calls and audio, and reporting progress, composing, read,
 * delete and send failure.
 */
package com.jalranex.droidtranslator.presentation.mvp.chatmessage;

import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.User;

public interface ChatMessageView {
    void showPopUp(User user, String peerId, String roomName, AbstractMessage
            message, boolean isConference);

    void openFile(String filePath);

    void forwardMessage(String packetId);

    void showProgress(int progressValue);

    void startVoiceCall(User user);

    void openChat(String peerId);

    void setComposingVisible(boolean isVisible);

    void refreshComposing();

    void onMessageRead();

    void onDeleted();

    void onSendFailed();

    void openImage(String filePath);

    void playAudio();
}
