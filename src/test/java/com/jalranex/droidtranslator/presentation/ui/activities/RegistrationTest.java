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
import android.support.design.widget.BottomNavigationView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalranex.droidtranslator.R;
import com.squareup.picasso.PicassoProvider;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.droidtranslator.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import stub.backend.Backend;
import stub.backend.State;

/**
 * Create my profile after the first sign-in: RegistrationActivity (name, gender, country and language from
 * their pickers) posts CreateAccount; DrotrService_, started as the screen starts it, PUTs the vcard and answers
 * OnCreateAccount; MainActivity then shows the main screen with its bottom tabs. An incomplete or invalid form is not
 * sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private Backend backend;
    private ActivityController<RegistrationActivity> registration;

    @Before
    public void setUp() throws Exception {
        backend = SignInTest.startBackend();
        SignInTest.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.setStartGuide(app, true);
        AppPreferences.setAgreementRead(app, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        // The user has granted what the screens ask for (contacts prefill, avatar, calls): no permission dialogs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        // Android creates the manifest's providers before the Application; Robolectric leaves them out unless asked.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.jalranex.droidtranslator.com.squareup.picasso");
    }

    @After
    public void tearDown() throws Exception {
        if (registration != null) {
            registration.pause().stop().destroy();
        }
        StartApp.stopServices();
        SignInTest.freshProcess();
        backend.stop();
    }

    @Test
    public void createProfileOpensTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity reg = signIn();

        reg.<EditText>findViewById(R.id.et_profile_name).setText("Ana");
        reg.<Spinner>findViewById(R.id.sp_profile_gender_spinner).setSelection(2);
        pick(reg, R.id.fl_country_chosen_container, SelectCountryActivity.class, new Intent().putExtra("country_code", "DE"));
        pick(reg, R.id.fl_profile_main_lang_container, SelectLanguagesActivity.class, new Intent().putExtra("selected_lang", "es"));
        reg.findViewById(R.id.btn_start).performClick();

        SignInTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        State.User me = backend.state.findAccount(SignInTest.PHONE);
        assertEquals("Ana", me.name());
        assertEquals("es", me.language());
        assertEquals("de", me.vcard.get("country").getAsString());

        Activity main = StartApp.follow(reg);
        assertEquals(MainActivity.class, main.getClass());
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(R.id.tab_chats_calls, tabs.getSelectedItemId());
        assertTrue(AppPreferences.isLoggedIn(main));
    }

    @Test
    public void incompleteOrInvalidProfileIsNotSent() throws Exception {
        Activity reg = signIn();
        EditText name = reg.findViewById(R.id.et_profile_name);

        // nothing filled in
        reg.findViewById(R.id.btn_start).performClick();
        assertEquals(reg.getString(R.string.incorrectNameAlert), String.valueOf(name.getError()));

        // all filled in, but a name with "@" (an e-mail address) is refused
        name.setText("ana@example.com");
        reg.<Spinner>findViewById(R.id.sp_profile_gender_spinner).setSelection(1);
        pick(reg, R.id.fl_profile_main_lang_container, SelectLanguagesActivity.class, new Intent().putExtra("selected_lang", "es"));
        reg.findViewById(R.id.btn_start).performClick();
        assertEquals(reg.getString(R.string.incorrectNameAlert), String.valueOf(name.getError()));

        ShadowLooper.idleMainLooper();
        assertNull(backend.state.findAccount(SignInTest.PHONE).vcard);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /** Signs in through AuthorizationActivity as SignInTest does, and opens the registration screen it starts. */
    private Activity signIn() throws Exception {
        Activity auth = SignInTest.requestCode(StartApp.launch());
        SignInTest.codeScreen(auth).<EditText>findViewById(R.id.pv_confirm_code).setText(SignInTest.codeFor(backend, SignInTest.PHONE));
        SignInTest.codeScreen(auth).findViewById(R.id.tv_auth_toolbar_next).performClick();
        Application app = RuntimeEnvironment.getApplication();
        SignInTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        registration = Robolectric.buildActivity(RegistrationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // the app has started DrotrService_ (MainActivity on resume, this screen on create): the start runner runs it
        StartApp.startServices();
        assertEquals(Collections.singletonList(DrotrService_.class.getName()), StartApp.runningServices());
        return registration.get();
    }

    /** Presses a picker's row on the registration screen and answers the picker it starts with its result. */
    private static void pick(Activity reg, int row, Class<? extends Activity> pickerClass, Intent result) {
        reg.findViewById(row).performClick();
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(pickerClass.getName(), picker.getComponent().getClassName());
        shadowOf(reg).receiveResult(picker, Activity.RESULT_OK, result);
    }
}
