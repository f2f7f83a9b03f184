/* Plain stand-in for Firebase Instance ID (firebase-iid, not served): the token is made once by FirebaseInstanceId and never refreshed. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the token is refreshed; with no instance-id server here, nothing refreshes it. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
