package com.jalranex.droidtranslator.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.retrofit_helper.DrotrRestApiService;
import com.jalranex.droidtranslator.retrofit_helper.IDrotrAuthAPI;
import com.jalranex.droidtranslator.retrofit_helper.models.UserId;
import com.jalranex.droidtranslator.retrofit_helper.models.auth.AuthorizationResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.auth.ConfirmationCodeRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.auth.JWT;
import com.jalranex.droidtranslator.retrofit_helper.models.auth.TokenAuthRequest;
import com.jalranex.droidtranslator.util.exceptions.ConfirmCodeAlreadySentException;
import com.jalranex.droidtranslator.util.exceptions.ExpiredConfirmCodeException;
import com.jalranex.droidtranslator.util.exceptions.WrongAuthValueException;
import com.jalranex.droidtranslator.util.exceptions.WrongConfirmCodeException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import io.reactivex.Observable;
import retrofit2.Response;

/**
 * The REST sign-in: a confirmation code sent to a phone or e-mail is exchanged for an access and a
 * refresh token (JWTs whose "user_name" claim is the user id), which are stored in AppPreferences;
 * the refresh token later buys a new pair (ServerAuthenticator).
 */
public class LoginHelper {
    private static final String TAG = "LoginHelper";

    private static LoginHelper instance;

    private final Gson gson = new Gson();

    public static synchronized LoginHelper getInstance() {
        if (instance == null) {
            instance = new LoginHelper();
        }
        return instance;
    }

    /** The auth endpoints (code requests, confirmations, token refresh). */
    public static IDrotrAuthAPI getApi() {
        return DrotrRestApiService.getDrotrAuthRestService();
    }

    /**
     * Passes a successful response on and turns the auth endpoints' refusals into the app's
     * exceptions: 400 a malformed phone or e-mail, 403 a wrong code, 409 a code sent moments ago
     * (still valid), 410 an expired code; any other failure is an IOException.
     */
    public static <T> Response<T> check(Response<T> response) throws IOException {
        if (response.isSuccessful()) {
            return response;
        }
        switch (response.code()) {
            case 400:
                throw new WrongAuthValueException();
            case 403:
                throw new WrongConfirmCodeException();
            case 409:
                throw new ConfirmCodeAlreadySentException();
            case 410:
                throw new ExpiredConfirmCodeException();
            default:
                throw new IOException("HTTP " + response.code() + " " + response.message());
        }
    }

    public Observable<UserId> loginByPhone(String code, String phone) {
        ConfirmationCodeRequest request = new ConfirmationCodeRequest(code, deviceId(), phone, null);
        return getApi().sendPhoneConfirmationCode(request).map(response -> signIn(check(response).body()));
    }

    public Observable<UserId> loginByEmail(String code, String email) {
        ConfirmationCodeRequest request = new ConfirmationCodeRequest(code, deviceId(), null, email);
        return getApi().sendEmailConfirmationCode(request).map(response -> signIn(check(response).body()));
    }

    /**
     * Trades the stored refresh token for a new token pair, blocking. Returns the new access token,
     * or "" when there is no refresh token or the server refuses it.
     */
    public synchronized String refreshAccessToken() {
        String refreshToken = AppPreferences.getRefreshToken(context());
        if (refreshToken.isEmpty()) {
            return "";
        }
        try {
            Response<AuthorizationResponse> response = getApi()
                    .sendTokenAuthorizationRequest(new TokenAuthRequest("refresh_token", refreshToken))
                    .execute();
            if (response.isSuccessful() && response.body() != null) {
                storeTokens(response.body());
                return response.body().getAccessToken();
            }
            Log.d(TAG, "refreshAccessToken: HTTP " + response.code());
        } catch (IOException e) {
            Log.e(TAG, "refreshAccessToken", e);
        }
        return "";
    }

    /**
     * Stores the tokens and makes their user the current one in AppPreferences (the XMPP login and
     * the profile sync that follow use it).
     */
    private UserId signIn(AuthorizationResponse answer) throws IOException {
        if (answer == null) {
            throw new IOException("empty sign-in answer");
        }
        String userId = storeTokens(answer);
        AppPreferences.setCurrentUser(context(), userId);
        return new UserId(userId);
    }

    /** Stores both tokens with their expiry times; returns the user id the access token is for. */
    private String storeTokens(AuthorizationResponse answer) throws IOException {
        JWT access = decode(answer.getAccessToken());
        JWT refresh = decode(answer.getRefreshToken());
        Context context = context();
        AppPreferences.storeAccessToken(context, answer.getAccessToken());
        AppPreferences.storeAccessTokenExpiry(context, access.getExp() * 1000);
        AppPreferences.storeRefreshToken(context, answer.getRefreshToken());
        AppPreferences.storeRefreshTokenExpiry(context, refresh.getExp() * 1000);
        return access.getUserId();
    }

    /** The claims of a JWT (its middle, base64url part). */
    private JWT decode(String token) throws IOException {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length < 2) {
            throw new IOException("not a JWT");
        }
        try {
            byte[] claims = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JWT jwt = gson.fromJson(new String(claims, StandardCharsets.UTF_8), JWT.class);
            if (jwt == null || jwt.getUserId() == null) {
                throw new IOException("JWT without user_name");
            }
            return jwt;
        } catch (RuntimeException e) {
            throw new IOException("malformed JWT", e);
        }
    }

    private static String deviceId() {
        return DeviceId.getDeviceId(context());
    }

    private static Context context() {
        return DROTRApp.getAppContext();
    }
}
