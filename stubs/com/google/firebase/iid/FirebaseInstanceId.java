/* Plain stand-in for Firebase Instance ID (firebase-iid, not served): the install's token is made here, once, and kept. */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This install's token ("instance id:key"): made at the first call, kept in the app's preferences after. */
    public synchronized String getToken() {
        SharedPreferences store = ActivityThread.currentApplication()
                .getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID();
            store.edit().putString("token", token).apply();
        }
        return token;
    }
}
