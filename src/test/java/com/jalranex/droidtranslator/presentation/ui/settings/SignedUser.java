package com.jalranex.droidtranslator.presentation.ui.settings;

import android.content.Context;

import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.retrofit_helper.models.auth.AuthorizationRequest;
import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.LoginHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.backend.Backend;
import stub.backend.State;

/** A user signed in over REST with a stored profile, as chats/SignedIn does it (that class is package-private). */
final class SignedUser {
    final Backend backend;
    final String userId;

    private SignedUser(Backend backend, String userId) {
        this.backend = backend;
        this.userId = userId;
    }

    static SignedUser start(String phone, String name) throws Exception {
        Backend backend = StartApp.startBackend();
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.setStartGuide(context, true);
        AppPreferences.setAgreementRead(context, true);
        LoginHelper.check(LoginHelper.getApi().sendPhoneAuthorizationRequest(new AuthorizationRequest(phone, null)).blockingFirst());
        AppPreferences.storeUserPhone(context, phone);
        String userId = LoginHelper.getInstance().loginByPhone(code(backend, phone), phone).blockingFirst().getId();
        User me = new User(userId);
        me.setName(name);
        me.setLanguage("en");
        UserRepository.INSTANCE.uploadUserProfile(me);
        UserRepository.INSTANCE.saveCurrentUser(me);
        return new SignedUser(backend, userId);
    }

    @SuppressWarnings("unchecked")
    private static String code(Backend backend, String target) throws ReflectiveOperationException {
        Field codes = State.class.getDeclaredField("codes");
        codes.setAccessible(true);
        Object code = ((Map<String, Object>) codes.get(backend.state)).get(target);
        Field value = code.getClass().getDeclaredField("code");
        value.setAccessible(true);
        return (String) value.get(code);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }
}
