// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-*, not served): working replacement.
package com.amazonaws.mobile.client;

/** Whether a user is signed in; the app never signs one in, so the client stays a guest. */
public enum UserState {
    SIGNED_IN,
    GUEST,
    SIGNED_OUT,
    UNKNOWN
}
