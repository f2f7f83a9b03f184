// Stand-in for AWSMobileClient's types (com.amazonaws:aws-android-sdk-mobile-client): a plain stand-in for its Cognito sign-in.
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
