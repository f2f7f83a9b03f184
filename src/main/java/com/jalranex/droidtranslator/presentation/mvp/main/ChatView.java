package com.jalranex.droidtranslator.presentation.mvp.main;

/**
 * The main screen's contract (MainActivity). The first four calls send the user to the gate screen
 * that is still due; onNetworkReady and onNetworkChecked come once every gate is passed.
 */
public interface ChatView {

    /**
     * The start guide has not been shown yet.
     */
    void showNoAccess();

    /**
     * The privacy policy has not been agreed to yet.
     */
    void showNoAccount();

    /**
     * No user is signed in.
     */
    void showUnavailable();

    /**
     * The user is signed in but has no profile yet; login is the user's id.
     */
    void showChatId(String login);

    /**
     * All gates are passed: the tabs and the search can be set up.
     */
    void onNetworkReady();

    /**
     * Follows onNetworkReady: the push token can be fetched and registered.
     */
    void onNetworkChecked();

    void showUnreadCount(Integer unreadCount);
}
