/*
 * Single callback that delivers a String, as ChatView.showSuggestions expects.
 */
package com.jalranex.droidtranslator.callbacks;

public interface TextCallback {

    void onText(String text);
}
