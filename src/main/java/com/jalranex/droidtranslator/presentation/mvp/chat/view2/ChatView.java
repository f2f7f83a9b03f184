/*
 * Declares the callbacks a chat screen offers to whatever drives it: changes to the message list
 * (add, replace, update, remove, prepend older batches), scrolling, control of the input box,
 * typing and translation display, call and contact actions, and header details. Every member
 * except isInputEmpty and getInputMessage is a void command; those two let the caller read the
 * input box back instead of tracking its text itself. Some methods address a message by adapter
 * position and others by string id, so callers must pass the kind each one names.
 */
package com.jalranex.droidtranslator.presentation.mvp.chat.view2;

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

public interface ChatView {

    void scrollTo(int position);

    /**
     * Takes an adapter position, unlike replaceMessage and removeMessage, which take a message id.
     */
    void updateMessageState(int adapterPosition, MessageStateChanged messageStateChanged);

    void showProgress(long transferred, long total, String id);

    void sendContactsDataWithResult(Intent data);

    void addMessage(AbstractMessage message);

    /**
     * scroll tells the view whether to move the list along with this update.
     */
    void updateMessage(AbstractMessage message, boolean scroll);

    void showContactMessage(SendContactMessage addContactMessage, List<AddContactItem> addList);

    void showUserPage(User user);

    void updatePreviewLinkState(LinkPreviewChanged linkPreviewChanged);

    void updateCurrentCallDetails(UpdateCallState updateCallState);

    void updateTranslatingMessage(UpdateMessageTranslatingText updateMessageTranslatingText);

    void onControlAction(ScaleGestureHandler.ZoomListener action, int position);

    void showImage(String path);

    void replaceMessage(String messageId, AbstractMessage message);

    void startCall(String callType, User user);

    void setLanguages(String from, String to);

    void showTranslation(String messageId, String text, String fromLanguage, String toLanguage);

    void showTyping(String from, boolean isTyping);

    /**
     * Prepends a whole batch in one call, as opposed to addMessage, which appends a single
     * message.
     */
    void addMessagesToStart(List<AbstractMessage> messages, int position);

    void setUsers(Map<String, User> users);

    /**
     * Pushes the whole header state at once: member map, title, status, avatar, language pair,
     * unread count, group flag and owner id. setChatTitle and setPartner each set only part of
     * this state.
     */
    void showChatInfo(Map<String, User> users, String title, String status, String avatarUrl, String fromLanguage, String toLanguage, int unreadCount, boolean isGroup, String ownerId);

    void showLoadMoreButton();

    void clearText();

    void closeWindow();

    void viewFile(String path);

    void showUserProfile(String login, User user);

    void setPartner(String title, String status);

    void setSendButtonEnabled(boolean enabled);

    void showMessage(int adapterPosition);

    void scrollToBottom();

    void setListBottomPadding(int size);

    void setInputMessage(String message);

    void setRefresh(boolean show);

    void setProgressBar(boolean show);

    void showEmptyState();

    void showAttachPopup(int resId);

    /**
     * MessageConsumer calls this with each value its stream emits, cast to String, so callers pass
     * server message ids here rather than positions.
     */
    void removeMessage(String serverMessageId);

    void setMoreButtonsVisible(boolean isVisible);

    void updateTitles(String users);

    void setInputVisible(boolean visible);

    boolean isInputEmpty();

    void clearView();

    void filterAdapter(String text);

    void setMentionName(String mentionName);

    void closeInfo();

    void setChatTitle(String title);

    void focusOnMessageInput();

    void clearMessages();

    void showKeyboard();

    void hideKeyboard();

    String getInputMessage();
}
