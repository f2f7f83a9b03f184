package com.jalranex.droidtranslator.presentation.mvp.about.view;

/**
 * The YouGiver info screen.
 */
public interface AboutView {

    void openUrl(String url);

    /**
     * Moves on to choosing whom to make a gift to.
     */
    void close();

    void showNetworkError(int messageId);
}
