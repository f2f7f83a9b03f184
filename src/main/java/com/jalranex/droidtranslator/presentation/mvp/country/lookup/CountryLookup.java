/*
 * Works with the phone-number sign-in step. It sends the authorization request through the shared
 * LoginHelper API, and it reads the SIM's country as a fallback source of a country code.
 */
package com.jalranex.droidtranslator.presentation.mvp.country.lookup;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalranex.droidtranslator.presentation.mvp.BasePresenter;
import com.jalranex.droidtranslator.retrofit_helper.models.auth.AuthorizationRequest;
import com.jalranex.droidtranslator.util.LoginHelper;

import io.reactivex.Observable;

import javax.annotation.Nullable;

public class CountryLookup extends BasePresenter {

    /**
     * Asks the auth endpoint to send a confirmation code to the phone number; its refusals come as
     * the app's exceptions (LoginHelper.check).
     */
    public Observable<retrofit2.Response> fetchCountry(String phone) {
        // The request carries only the phone number; its second argument is null. The inherited
        // transformer is applied to the result.
        return LoginHelper
                .getApi()
                .sendPhoneAuthorizationRequest(new AuthorizationRequest(phone, null))
                .map(response -> (retrofit2.Response) LoginHelper.check(response))
                .compose(getTransformer());
    }

    /**
     * Returns the SIM's ISO country code in upper case.
     */
    @Nullable
    public String getSimCountry() {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
        } catch (Exception ex) {
            // Any failure gives null: no telephony service, a missing country code or a missing
            // context.
            return null;
        }
    }
}
