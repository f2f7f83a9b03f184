/*
 * Formats a multi-line log entry from a method name, an optional error and any number of objects,
 * and sends it to Logger as an error or debug message. The tag is the simple name of the given
 * class, falling back to LogHelper when the class is null.
 */
package com.jalranex.drotrlocal.helper;

import com.jalranex.drotrlocal.logging.Logger;
import com.jalranex.drotrlocal.callback.ResultCallback;

/**
 * Helper for logging.
 */
public final class LogHelper {

    public static void logInfo(Class context, String method, Throwable error, Object... obj) {
        writeLog(resolveClass(context), method, error, false, obj);
    }

    public static void logError(Class context, String method, Throwable error, Object... obj) {
        writeLog(resolveClass(context), method, error, true, obj);
    }

    /**
     * Null objects are left out, and ResultCallback instances are prefixed with "CALLBACK:". A
     * method "m" with one object "x" gives "=====>", a METHOD line, then OBJECTS with "x" between
     * braces. A null method or error omits its line.
     */
    protected static void writeLog(Class context, String method, Throwable error, boolean isError, Object... obj) {

        StringBuilder msgBulder = new StringBuilder("=====>");
        String tag = context.getSimpleName();

        if (method != null) {
            msgBulder.append("\n\tMETHOD:\t").append(method);
        }
        if (error != null) {
            msgBulder.append("\n\tERROR:\t").append(error);
        }

        msgBulder.append("\n\tOBJECTS:");
        msgBulder.append("\n\t\t{");

        if (obj != null) {
            for (Object str : obj) {
                if (str != null) {
                    msgBulder.append("\n\t\t");
                    if (str instanceof ResultCallback) {
                        msgBulder.append("CALLBACK:\t");
                    }
                    msgBulder.append(str);
                }
            }
        }

        msgBulder.append("\n\t\t}");

        if (isError) {
            Logger.error(tag, msgBulder.toString());
        } else {
            Logger.debug(tag, msgBulder.toString());
        }
    }

    protected static Class resolveClass(Class clazz) {
        return clazz == null ? LogHelper.class : clazz;
    }

}
