/* Plain stand-in for Firebase Cloud Messaging (firebase-messaging, not served): no push is ever delivered without Google's servers. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message that arrives; with no messaging server here, nothing calls it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
