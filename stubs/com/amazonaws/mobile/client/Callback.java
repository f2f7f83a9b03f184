// Stand-in for AWSMobileClient's types (com.amazonaws:aws-android-sdk-mobile-client): a plain stand-in for its Cognito sign-in.
package com.amazonaws.mobile.client;

/** The result of an asynchronous AWSMobileClient call. */
public interface Callback<R> {
    void onResult(R result);

    void onError(Exception e);
}
