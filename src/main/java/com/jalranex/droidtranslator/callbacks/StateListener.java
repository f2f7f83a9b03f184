package com.jalranex.droidtranslator.callbacks;

/**
 * Callbacks for ready, paused, finished and empty states.
 */
public interface StateListener {
    void onReady();
    void onPaused();
    void onFinish();
    void onEmpty();
}
