package com.jalranex.drotrlocal.callback;

/**
 * Trivial boolean callback.
 */
public interface BooleanCallback {

    /**
     * Reports only an outcome, with no error or value.
     */
    void onResult(boolean success);
}
