/*
 * Reacts to Firebase push-token refreshes. It stores each non-null new token in AppPreferences
 * and, when a user is logged in, registers the token with the backend through DrotrRestApiService.
 * The server call only logs its outcome.
 */
package com.jalranex.droidtranslator.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.jalranex.droidtranslator.retrofit_helper.DrotrRestApiService;
import com.jalranex.droidtranslator.retrofit_helper.models.PushRegisterModel;
import com.jalranex.droidtranslator.util.AppPreferences;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

        String registeredId = AppPreferences.getRegistrationId(this);
        // A null token means none is available, so nothing is stored or sent.
        if (refreshedToken != null) {
            // The token is stored in both branches, but it is sent only for a logged-in user,
            // because the registration carries the current user id.
            if (AppPreferences.isLoggedIn(this)) {
                AppPreferences.storeRegistrationId(FirebaseInstanceIDService.this, refreshedToken);
                sendTokenToServer(refreshedToken);
            } else {
                AppPreferences.storeRegistrationId(FirebaseInstanceIDService.this, refreshedToken);
            }
        }
    }

    /**
     * Builds a PushRegisterModel from a fixed type string, the token, the stored user id and a
     * fixed locale value, then subscribes to the send call. Success logs the HTTP status code and
     * failure logs the error; neither changes stored state.
     */
    private void sendTokenToServer(String refreshedToken) {
        String token = "GCM";
        String pushToken = refreshedToken;
        String userId = AppPreferences.getCurrentUser(this);
        String locale = String.valueOf(151);
        final PushRegisterModel sendPushRequest = new PushRegisterModel(token, pushToken, userId, locale);


        DrotrRestApiService.getDrotrRestService().sendPushRequest(sendPushRequest)
                .subscribe(
                        response -> {
                            Log.d("MyFirebaseIIDService", "onNext: "+response.code());
                        }, error -> {
                            Log.d("MyFirebaseIIDService", "onError: "+error);
                        }
                );

    }
}
