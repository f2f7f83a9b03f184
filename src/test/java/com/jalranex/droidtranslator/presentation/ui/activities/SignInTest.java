package com.jalranex.droidtranslator.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.presentation.ui.fragments.auth.ConfirmationCodeFragment;
import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.xmpp.ConnectionManager;
import com.jalranex.droidtranslator.xmpp.ConnectionManager_;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URI;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.backend.Backend;
import stub.backend.State;

/**
 * Sign in with phone number + SMS code, on AuthorizationActivity against the stand-in backend: the phone
 * entry asks the backend for a code, the code screen trades it for tokens, and with no profile on the server yet the
 * app goes on to RegistrationActivity, with one to the main screen; a code asked again within the resend window
 * reopens the code screen; a wrong code shows the app's wrong-code error.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    static final String PHONE = "+15551234567";

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        // The gates before the sign-in are passed (GatesTest); the SIM says US.
        AppPreferences.setStartGuide(app, true);
        AppPreferences.setAgreementRead(app, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        // The main screen asks for CALL_PHONE unless the user has granted it.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    @After
    public void tearDown() throws Exception {
        StartApp.stopServices();
        freshProcess();
        backend.stop();
    }

    @Test
    public void phoneAndCodeWithoutProfileOpenRegistration() throws Exception {
        Activity auth = requestCode(StartApp.launch());

        codeScreen(auth).<EditText>findViewById(R.id.pv_confirm_code).setText(codeFor(backend, PHONE));
        codeScreen(auth).findViewById(R.id.tv_auth_toolbar_next).performClick();

        Intent next = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null)
                ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(backend.state.findAccount(PHONE).id, next.getStringExtra("com.jalranex.droidtranslator.login"));
    }

    @Test
    public void profileOnTheServerOpensTheMainScreen() throws Exception {
        // The user made a profile before, on another device (the vcard as RegistrationActivity writes it).
        backend.state.account(PHONE).vcard = new Gson().fromJson("{\"name\":\"Ana\",\"gender\":\"female\","
                + "\"language\":\"es\",\"subLanguages\":[],\"os\":\"\",\"country\":\"de\",\"tel\":[\"" + PHONE + "\"],"
                + "\"avatar_last_updated_time\":\"0\",\"about\":\"\"}", JsonObject.class);
        Activity auth = requestCode(StartApp.launch());

        codeScreen(auth).<EditText>findViewById(R.id.pv_confirm_code).setText(codeFor(backend, PHONE));
        codeScreen(auth).findViewById(R.id.tv_auth_toolbar_next).performClick();

        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity main = StartApp.follow(auth);
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
        assertTrue(AppPreferences.isLoggedIn(main));
        // the service the main screen starts logs in to XMPP with the new token
        ConnectionManager xmpp = ConnectionManager_.getInstance_(main);
        waitFor(xmpp::isLoggedIn);
        assertEquals(backend.state.findAccount(PHONE).id, xmpp.getAuthenticatedUserId());
    }

    @Test
    public void backAndNextWithinTheResendWindowReopenTheCodeScreen() throws Exception {
        Activity auth = requestCode(StartApp.launch());
        String sent = codeFor(backend, PHONE);

        codeScreen(auth).findViewById(R.id.btnBack).performClick();
        waitFor(() -> codeScreen(auth) == null);
        auth.findViewById(R.id.btn_accept_phone).performClick();

        // The backend refuses a new code (409, the first stays valid) and the app opens the code screen again.
        waitFor(() -> codeScreen(auth) != null);
        assertEquals(sent, codeFor(backend, PHONE));
    }

    @Test
    public void wrongCodeShowsTheWrongCodeError() throws Exception {
        Activity auth = requestCode(StartApp.launch());
        String good = codeFor(backend, PHONE);
        String wrong = (char) ('0' + (good.charAt(0) - '0' + 1) % 10) + good.substring(1);

        codeScreen(auth).<EditText>findViewById(R.id.pv_confirm_code).setText(wrong);
        codeScreen(auth).findViewById(R.id.tv_auth_toolbar_next).performClick();

        TextView error = codeScreen(auth).findViewById(R.id.tv_wrong_code);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(auth.getString(R.string.wrong_confirmation_code), error.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /** On the phone entry (country prefilled from the SIM): type the number, press the button, wait for the code screen. */
    static Activity requestCode(Activity auth) {
        assertEquals(AuthorizationActivity.class, auth.getClass());
        EditText countryCode = auth.findViewById(R.id.tv_country_code);
        waitFor(() -> "+1".equals(countryCode.getText().toString()));
        auth.<EditText>findViewById(R.id.et_phone_input).setText(PHONE.substring(2));
        auth.findViewById(R.id.btn_accept_phone).performClick();
        waitFor(() -> codeScreen(auth) != null);
        return auth;
    }

    static View codeScreen(Activity auth) {
        Object shown = ((AuthorizationActivity) auth).getSupportFragmentManager().findFragmentById(R.id.auth_fragment_cont);
        return shown instanceof ConfirmationCodeFragment ? ((ConfirmationCodeFragment) shown).getView() : null;
    }

    /** The code the backend sent to the phone (what its log prints). */
    static String codeFor(Backend backend, String phone) throws Exception {
        Field codes = State.class.getDeclaredField("codes");
        codes.setAccessible(true);
        Object sent = ((Map<?, ?>) codes.get(backend.state)).get(phone);
        Field code = sent.getClass().getDeclaredField("code");
        code.setAccessible(true);
        return (String) code.get(sent);
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric runs every test in one process, where a fresh install is a fresh process: UserRepository keeps the
     * signed-in user of an earlier test in a static field, which the main screen's presenter reads as "signed in",
     * and the XMPP connection (ConnectionManager_) is one per process.
     * (Call it with the backend running: it may be the first use of UserRepository, which builds its REST client.)
     */
    static void freshProcess() throws Exception {
        Field signedIn = UserRepository.class.getDeclaredField("currentUserId");
        signedIn.setAccessible(true);
        signedIn.set(null, "");
        ConnectionManager xmpp = ConnectionManager_.getInstance_(RuntimeEnvironment.getApplication());
        if (xmpp.getConnection() != null) {
            xmpp.logout();
        }
    }

    /**
     * The app builds its REST clients once per process (DrotrRestApiService, UserRepository), and Robolectric runs
     * every test in one process: a backend started by an earlier test keeps its port, so that the clients stay valid.
     */
    static Backend startBackend() throws Exception {
        String earlier = System.getProperty("drotr.backend");
        if (earlier == null) {
            return StartApp.startBackend();
        }
        // the last backend's ports may take a moment to be free again
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(100)) {
            try {
                return Backend.start(URI.create(earlier).getPort());
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
            }
        }
    }
}
