/*
 * Forwards log calls to android.util.Log at debug, error, info, verbose and warn level, each
 * behind its own static flag. The flags are private and start true, and no method here changes
 * them, so every call is passed on to Log.
 */
package com.jalranex.drotrlocal.logging;

import android.util.Log;

public class Logger {

    private static boolean infoEnabled = true;
    private static boolean errorEnabled = true;
    private static boolean warnEnabled = true;
    private static boolean debugEnabled = true;
    private static boolean verboseEnabled = true;


    public static void debug(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (errorEnabled) {
            Log.e(tag, message);
        }
    }

    /**
     * Passes the throwable to Log.e, which appends its stack trace to the message.
     */
    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        if (errorEnabled) {
            Log.e(tag, message, throwable);
        }
    }

    public static void info(String tag, String message) {
        if (infoEnabled) {
            Log.i(tag, message);
        }
    }

    public static void verbose(String tag, String message) {
        if (verboseEnabled) {
            Log.v(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (warnEnabled) {
            Log.w(tag, message);
        }
    }

}
