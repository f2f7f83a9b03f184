/* Plain stand-in for Firebase Instance ID (firebase-iid, not served): no token is issued without Google's servers. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when a new token is issued; with no instance-id server here, nothing calls it. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
