/*
 * Single no-argument callback, onNetworkAvailable, for implementers to receive.
 */
package com.jalranex.droidtranslator.callbacks;

public interface NetworkListener {
    void onNetworkAvailable();
}
