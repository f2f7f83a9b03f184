/*
 * Success and error callbacks, each carrying an int type and a phone string.
 */
package com.jalranex.droidtranslator.callbacks;

public interface PairListener {

    void onSuccess(int type, String phone);
    void onError(int type, String phone);
}
