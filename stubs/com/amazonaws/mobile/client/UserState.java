// Stand-in for AWSMobileClient's types (com.amazonaws:aws-android-sdk-mobile-client): a plain stand-in for its Cognito sign-in.
package com.amazonaws.mobile.client;

/** Whether a user is signed in; the app never signs one in, so the client stays a guest. */
public enum UserState {
    SIGNED_IN,
    GUEST,
    SIGNED_OUT,
    UNKNOWN
}
