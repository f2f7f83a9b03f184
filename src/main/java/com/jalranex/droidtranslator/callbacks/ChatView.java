/*
 * Display operations a chat screen implements: user, typing state, suggestions through a
 * TextCallback, progress, errors, scrolling, refresh and input clearing.
 */
package com.jalranex.droidtranslator.callbacks;

import com.jalranex.droidtranslator.model.User;

public interface ChatView {

    void showUser(User user);
    void setTyping(boolean isTyping);
    void showSuggestions(TextCallback callback);
    void showProgress();
    void hideProgress();
    void scrollToBottom();
    void showError();
    void notifyChanged();
    void clearInput();
}
