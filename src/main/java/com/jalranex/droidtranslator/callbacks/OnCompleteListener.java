/*
 * Declares two no-argument completion callbacks, onComplete and onComplete2.
 */
package com.jalranex.droidtranslator.callbacks;

public interface OnCompleteListener {
    void onComplete();

    void onComplete2();
}
