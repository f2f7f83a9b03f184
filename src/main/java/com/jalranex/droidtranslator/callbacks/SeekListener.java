/*
 * Callback pair: onChange gets a float position, and onDone takes no arguments.
 */
package com.jalranex.droidtranslator.callbacks;

public interface SeekListener {
    void onChange(float positionFn);
    void onDone();
}
