/*
 * Decides how an OkHttp call that the server answered with 401 is retried: it returns a copy of
 * the failed request carrying a Bearer token, or it throws to stop retrying. An expired access
 * token is refreshed through LoginHelper while the refresh token is still valid. The paths that
 * give up post a TokenExpiredEvent on the default EventBus.
 */
package com.jalranex.droidtranslator.retrofit_helper.util_entity;

import android.util.Log;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.model.events.internal.TokenExpiredEvent;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.LoginHelper;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.greenrobot.eventbus.EventBus;

public class ServerAuthenticator implements Authenticator {
    public static final String TAG = ServerAuthenticator.class.getSimpleName();

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // Stays empty unless a usable token is obtained, and an empty value sends the path into
        // the IOException below.
        String accessToken  = "";
        if (!AppPreferences.isAccessTokenValid()){
            Log.d(TAG, "authenticate: access token is expired, refresh token");
            if (AppPreferences.isRefreshTokenValid()){
                Log.d(TAG, "authenticate: refresh token");
                // The refresh result is used directly as the new token; an empty string means the
                // refresh failed.
                accessToken = LoginHelper.getInstance().refreshAccessToken();
                if(accessToken.isEmpty()) {
                    Log.d(TAG, "authenticate: refresh failed logout user");
                    EventBus.getDefault().post(new TokenExpiredEvent());
                }
            } else {
                Log.d(TAG, "authenticate: refresh token is expired");
                EventBus.getDefault().post(new TokenExpiredEvent());
            }
        }else {
            // The stored token looks valid, yet the server refused the request, which may have
            // been sent with an older token than the one now stored.
            accessToken  = AppPreferences.getAccessToken(DROTRApp.getAppContext());
            // If the failed request already carried this same token, retrying would only repeat
            // the refusal. If it carried another one, for example "Bearer abc" while the store
            // holds "xyz", the request is retried with "Bearer xyz".
            if (("Bearer " + accessToken).equals(response.request().header("Authorization"))) {
                Log.d(TAG, "authenticate: stored token was rejected, logout user");
                EventBus.getDefault().post(new TokenExpiredEvent());
                accessToken = "";
            }
        }

        // Throwing makes OkHttp fail the call rather than resend it without credentials.
        if(accessToken == null || accessToken.isEmpty()) throw new IOException("ServerAuthenticator, Empty Access Token!");
        String auth = "Bearer " + accessToken;
        // header() replaces any existing Authorization value instead of adding a second one.
        return response.request().newBuilder()
                .header("Authorization", auth)
                .build();
    }
}
