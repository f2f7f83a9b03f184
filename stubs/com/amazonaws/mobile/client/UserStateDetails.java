// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-*, not served): working replacement.
package com.amazonaws.mobile.client;

/** The state AWSMobileClient.initialize reports. */
public class UserStateDetails {
    private final UserState userState;

    public UserStateDetails(UserState userState) {
        this.userState = userState;
    }

    public UserState getUserState() {
        return userState;
    }
}
