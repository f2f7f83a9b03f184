package com.jalranex.droidtranslator.callbacks;

/**
 * Single no-argument callback for when an operation begins. Its host may be an Activity, so the
 * method must not be named onStart (that would override the lifecycle method).
 */
public interface OnStartListener {
    void onUserAction();
}
