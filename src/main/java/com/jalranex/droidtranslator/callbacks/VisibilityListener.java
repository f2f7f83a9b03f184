/*
 * Two no-argument callbacks, onShow and onHide, for visibility changes.
 */
package com.jalranex.droidtranslator.callbacks;

public interface VisibilityListener {
    void onShow();
    void onHide();
}
