/*
 * Callback taking no arguments and returning no result, with no checked exceptions declared.
 */
package com.jalranex.droidtranslator.presentation.mvp;

public interface VoidAction {
    void run();
}
