/*
 * Single callback that hands the implementer one String result.
 */
package com.jalranex.droidtranslator.callbacks;

public interface ResultListener {
    void onResult(String result);
}
