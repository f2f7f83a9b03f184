/*
 * Callbacks the forward presenter uses to show matching chats, loading, options and sending state,
 * report file, permission and multi-send results, open a chat and close the screen.
 */
package com.jalranex.droidtranslator.presentation.mvp.forward;

import com.jalranex.droidtranslator.model.ChatsSelectionModel;

public interface ForwardView {

    void showChats(ChatsSelectionModel chatsSelectionModel);

    void openChat(String text, String userId);

    void finish();

    void setLoading(boolean loading);

    void showOptions(boolean showGroups, boolean multiple);

    void showSending();

    void showFileError();

    void onMultipleSent();

    void showPermissionDenied();
}
