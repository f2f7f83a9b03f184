/*
 * Reports an operation's outcome: success flag, error, and result value.
 */
package com.jalranex.drotrlocal.callback;

/**
 * Simple callback.
 */
public interface ResultCallback<T> {
    void onComplete(boolean success, Throwable error, T t);
}
