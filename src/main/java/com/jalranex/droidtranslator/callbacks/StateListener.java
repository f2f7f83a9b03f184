package com.jalranex.droidtranslator.callbacks;

/**
 * Callbacks for ready, paused (onPause2) and finished states.
 */
public interface StateListener {
    void onReady();
    void onPause2();
    void onFinish();
}
