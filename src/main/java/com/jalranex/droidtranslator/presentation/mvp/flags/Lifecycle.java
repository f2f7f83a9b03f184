package com.jalranex.droidtranslator.presentation.mvp.flags;

/**
 * Paired start and stop hooks with no arguments or results.
 */
public interface Lifecycle {

    void onStart();

    void onStop();

}
