package com.jalranex.droidtranslator.callbacks;

/**
 * Single no-argument callback for when an operation begins.
 */
public interface OnStartListener {
    void onStart();
}
