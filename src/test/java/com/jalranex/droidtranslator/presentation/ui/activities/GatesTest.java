package com.jalranex.droidtranslator.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.droidtranslator.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.Backend;

/**
 * The gates: each gate screen's own button stores its flag, MainActivity runs again and its presenter opens
 * the next gate. (The start itself, to StartGuideActivity, is StartAppTest.) The gates read local prefs only.
 */
@RunWith(RobolectricTestRunner.class)
public class GatesTest {

    private Backend backend;

    /** As the app starts (StartApp): the stand-in backend runs, so the clients the main screen builds point at it. */
    @Before
    public void setUp() throws Exception {
        backend = SignInTest.startBackend();
        SignInTest.freshProcess();
    }

    @After
    public void tearDown() {
        StartApp.stopServices();
        backend.stop();
    }

    @Test
    public void startGuideButtonOpensThePrivacyPolicy() {
        Activity guide = StartApp.launch();
        assertEquals(StartGuideActivity.class, guide.getClass());

        guide.findViewById(R.id.btn_start_communicate).performClick();

        assertTrue(AppPreferences.isStartGuideShown(guide));
        assertEquals(AgreePolicyActivity.class, StartApp.follow(guide).getClass());
    }

    @Test
    public void agreeButtonOpensTheSignIn() {
        Activity guide = StartApp.launch();
        guide.findViewById(R.id.btn_start_communicate).performClick();
        Activity policy = StartApp.follow(guide);
        assertEquals(AgreePolicyActivity.class, policy.getClass());

        policy.findViewById(R.id.btn_agree_policy).performClick();

        assertTrue(AppPreferences.isAgreementRead(policy));
        assertEquals(AuthorizationActivity.class, StartApp.follow(policy).getClass());
    }
}
