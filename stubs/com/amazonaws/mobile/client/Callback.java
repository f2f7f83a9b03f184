// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-*, not served): working replacement.
package com.amazonaws.mobile.client;

/** The result of an asynchronous AWSMobileClient call. */
public interface Callback<R> {
    void onResult(R result);

    void onError(Exception e);
}
