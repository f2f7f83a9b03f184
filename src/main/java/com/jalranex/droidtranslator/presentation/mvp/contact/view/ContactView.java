/*
 * Callbacks that ContactPresenter drives on a contact card: details, name and User after a load,
 * blocked and chat states, call and chat navigation, and gift-link progress.
 */
package com.jalranex.droidtranslator.presentation.mvp.contact.view;

import com.jalranex.droidtranslator.model.User;

public interface ContactView {

    void setBlockingProgress(boolean isLoading);

    void openGiftLink(String url);

    void showContact(User user);

    void showBlocked();

    void showChatScreen();

    void showContactWith(String callType, User user);

    void showContactName(String currentUserLogin);

    void showContactDetails(String name, String country, String locale, boolean isOnline);

    void showLocale(String user, String contact);
}
