/* Plain stand-in for Firebase Instance ID (firebase-iid, not served): no token is issued without Google's servers. */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** No token: only Google's instance-id servers issue one. */
    public String getToken() {
        return null;
    }
}
