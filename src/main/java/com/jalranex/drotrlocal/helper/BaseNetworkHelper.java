/*
 * Shared plumbing for network helpers. It reports a result to a ResultCallback and then logs it
 * through LogHelper as info or error, and it checks Retrofit responses before subclasses such as
 * TranslationApi read their bodies.
 */
package com.jalranex.drotrlocal.helper;

import retrofit2.Response;

import com.jalranex.drotrlocal.callback.ResultCallback;

/**
 * Abstraction methods and fields for backend networking.
 */
public abstract class BaseNetworkHelper {

    /**
     * Each is a single shared exception instance, passed to callbacks for every failure of that
     * kind.
     */
    protected static final Exception missingParamError = new Exception("One of required parameters is null");
    protected static final Exception emptyResponseError = new Exception("Response from server is empty");

    private static final String name = "a";
    private static final String formattedName = String.format("%s %s", "=====>", name);


    /**
     * The callback runs before the result is logged; a null callback is skipped, but the result is
     * still logged.
     */
    protected static <T> void notifyCallback(String methodName, boolean success, Throwable error,
                                            T response, ResultCallback<T> callback) {

        if (callback != null) {
            callback.onComplete(success, error, response);
        }

        logResult(methodName, success, error, response, callback);
    }

    protected static <T> void logResult(String methodName, boolean success, Throwable error,
                                        T response, Object callback) {

        // LogHelper receives a null class, so these entries are tagged LogHelper.
        if (success) {
            LogHelper.logInfo(null, methodName, error, response, callback);
        } else {
            LogHelper.logError(null, methodName, error, response, callback);
        }
    }

    /**
     * Fails on a null response, a non-2xx status or a null body. When it returns false, the
     * callback has already been given the failure with emptyResponseError.
     */
    protected static <T> boolean isResponseValid(String methodName, Response response, ResultCallback<T> callback) {

        if (response == null || !response.isSuccessful() || response.body() == null) {


            notifyCallback(methodName, false, emptyResponseError, null, callback);
            return false;
        }

        return true;
    }

}
