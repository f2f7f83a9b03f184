package com.jalranex.droidtranslator.presentation.mvp.chat.view;

import android.content.Intent;

import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.AddContactItem;
import com.jalranex.droidtranslator.model.SendContactMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.messaging.LinkPreviewChanged;
import com.jalranex.droidtranslator.model.events.messaging.MessageStateChanged;
import com.jalranex.droidtranslator.model.events.messaging.UpdateCallState;
import com.jalranex.droidtranslator.model.events.messaging.UpdateMessageTranslatingText;
import com.jalranex.droidtranslator.presentation.ui.controls.ScaleGestureHandler;

import java.util.List;
import java.util.Map;

/**
 * Chat screen contract (ChatActivity), as the chat screen's ChatPresenter calls it. Some calls
 * address a message by adapter position, others by message id, so the view must keep both in
 * step. Several names do not say what the view does; the notes below do.
 */
public interface ChatView {

    void showChatRoom(Map<String, User> users, String currentUserId, String peerId, String title, String currentLanguage, String peerLanguage, int textSize, boolean isChanged, String draft);

    void showMessages(List<AbstractMessage> messages, int unreadCount);

    void showUsers(Map<String, User> users);

    void insertMessage(AbstractMessage message, boolean scrollToBottom);

    void removeMessage(AbstractMessage message);

    /**
     * Shows a toast with the number of deleted messages.
     */
    void removeMessageAt(int count);

    void clearMessages();

    /**
     * Opens the message actions dialog.
     */
    void replaceMessage(String title, AbstractMessage message);

    void updateMessageState(int adapterPosition, MessageStateChanged messageStateChanged);

    void scrollTo(int position);

    void scrollToBottom();

    void updateCallState(UpdateCallState updateCallState);

    void updateLinkPreview(LinkPreviewChanged linkPreviewChanged);

    void updateTranslatingText(UpdateMessageTranslatingText updateMessageTranslatingText);

    void setTypingState(String peerId, boolean translationEnabled);

    void showMessageError(String fromLanguage, String toLanguage);

    /**
     * Direct chat header: name, flag asset path, locale and status.
     */
    void showTranslation(String title, String flagPath, String locale, String status);

    /**
     * Group chat header: room name and member names.
     */
    void showChatTitle(String title, String subtitle);

    void showStatus(String status);

    /**
     * The current user's two-letter language code, for the speech synthesizer during a call.
     */
    void showLanguageCode(String languageCode);

    void showPopupItem(ScaleGestureHandler.ZoomListener listener, int chatTextSize);

    void showPopupItem(SendContactMessage contactMessage, List<AddContactItem> items);

    /**
     * Shows the typing label for the given name.
     */
    void showFileProgress(long startedTime, long duration, String name);

    /**
     * Shows a toast with the given string resource.
     */
    void setUnreadCount(int messageRes);

    void setPosition(int unreadCount);

    void hideAds();

    void showLoadingMore();

    void hideLoadingMore();

    void setRefreshing(boolean refreshing);

    void setProgressVisible(boolean visible);

    void setSendEnabled(boolean enabled);

    void setMuted(boolean muted);

    boolean isInputEnabled();

    String getInputText();

    void setInputText(String text);

    void showEmptyState();

    void showKeyboard();

    void hideKeyboard();

    void closeChat();

    /**
     * Back-to-call bar: hideAdsOrShowAds wires its click, setFavorite shows or hides it, clearText
     * hides it.
     */
    void hideAdsOrShowAds();

    void setFavorite(boolean visible);

    void clearText();

    /**
     * Group details.
     */
    void showImage(String peerId);

    void showUserProfile(User peer);

    /**
     * Reopens the running call screen.
     */
    void showUserInfo(String userId, User user);

    /**
     * Starts an outgoing call.
     */
    void showContactInfo(String userId, User user);

    void openPhotoPicker(String peerId);

    /**
     * Opens the chat's media gallery.
     */
    void showGroupChat(String peerId);

    /**
     * Opens a link.
     */
    void showErrorText(String url);

    /**
     * Dials a phone number.
     */
    void showDraft(String phone);

    /**
     * Writes an e-mail.
     */
    void showWarning(String email);

    void openIntent(Intent intent);
}
