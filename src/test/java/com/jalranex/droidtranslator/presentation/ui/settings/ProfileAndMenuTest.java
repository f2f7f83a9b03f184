/*
 * Robolectric tests of the profile editor and the main screen's menu tab, run as an account signed
 * in through SignedIn. The profile tests change the name and languages through MyProfileActivity
 * and SelectLanguagesActivity. They hand the picker's result back by hand, then wait until both
 * the backend account and UserRepository's current user show the change. The menu test opens the
 * tab and checks which screen each entry starts and what the do-not-disturb entry changes.
 */
package com.jalranex.droidtranslator.presentation.ui.settings;

import com.jalranex.droidtranslator.presentation.ui.chats.SignedIn;
import static com.jalranex.droidtranslator.presentation.ui.chat.AttachStand.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.ui.activities.MainActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.MyProfileActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.SelectLanguagesActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.SettingsActivity;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.session.AppSettings;
import com.jalranex.drotrlocal.ui.activity.DialogsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/** Edit my profile and languages, and the menu tab's entries. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndMenuTest {
    /**
     * A signed-in session holding the backend and the user id, made afresh for each test.
     */
    private SignedIn app;

    @Before
    public void signIn() throws Exception {
        app = SignedIn.start("+15550002201", "Ann");
    }

    private static void runService() {
        // Takes the next queued service start, which must be DrotrService_, and creates and starts
        // that service once. Its controller is not kept.
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DrotrService_.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DrotrService_.class, service).create().startCommand(0, 1);
    }

    /** SelectLanguagesActivity started as the profile asked: each language searched for and its row tapped. */
    private static Intent pickLanguages(Intent picker, String... names) throws Exception {
        // The picker is built from the very intent the profile started for a result.
        SelectLanguagesActivity screen = Robolectric.buildActivity(SelectLanguagesActivity.class, picker).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvLanguages);
        for (String name : names) {
            ((EditText) screen.findViewById(R.id.etSearch)).setText(name);
            ArrayList<View> rows = new ArrayList<>();
            // Only whether any row matched is checked, so repeated appends across polls do no
            // harm.
            assertTrue(name, SignedIn.await(() -> {
                list.findViewsWithText(rows, name, View.FIND_VIEWS_WITH_TEXT);
                return !rows.isEmpty();
            }));
            View row = rows.get(0);
            // Climbs to the list's direct child, so the tap lands on the item view.
            while (row.getParent() != list) {
                row = (View) row.getParent();
            }
            tap(row);
        }
        // A tap may already finish the picker; Done is tapped only if it is still open.
        if (!screen.isFinishing()) {
            tap(screen.findViewById(R.id.btnDone));
        }
        assertTrue(screen.isFinishing());
        // The picker's result intent is what pickFromRow passes back to the profile.
        return Shadows.shadowOf(screen).getResultIntent();
    }

    /** Opens the language picker from the profile's row and hands its answer back. */
    private static void pickFromRow(MyProfileActivity profile, int rowId, String... names) throws Exception {
        View row = profile.findViewById(rowId);
        // The row must be shown with a nonzero size, so it is clickable as laid out.
        assertTrue(row.isShown() && row.getWidth() > 0 && row.getHeight() > 0);
        row.performClick();
        Intent picker = Shadows.shadowOf(profile).getNextStartedActivityForResult().intent;
        // The profile gets the picker's answer as RESULT_OK, as if the picker had returned.
        Shadows.shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, pickLanguages(picker, names));
    }

    @Test
    public void editedNameAndLanguagesAreSavedOnTheServerAndLocally() throws Exception {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // Runs the service start requested while the screen was set up.
        runService();
        EditText name = profile.findViewById(R.id.et_profile_name);
        // Waits until the profile has loaded the stored name.
        assertTrue(SignedIn.await(() -> "Ann".equals(name.getText().toString())));

        name.setText("Ann Marie");
        pickFromRow(profile, R.id.fl_profile_lang_click_catcher, "German");
        assertEquals("German", ((TextView) profile.findViewById(R.id.tv_main_lang)).getText().toString());
        // Picking the main language updates the server before any save.
        assertTrue(SignedIn.await(() -> "de".equals(app.backend.state.user(app.userId).language())));
        pickFromRow(profile, R.id.fl_profile_add_lang_container, "French", "Spanish");
        assertEquals("French, Spanish", ((TextView) profile.findViewById(R.id.tv_add_lang)).getText().toString());
        // The additional languages reach the server's vcard as a JSON array in the order they were
        // picked.
        assertTrue(SignedIn.await(() -> "[\"fr\",\"es\"]".equals(String.valueOf(app.backend.state.user(app.userId).vcard.get("subLanguages")))));

        Shadows.shadowOf(profile).clickMenuItem(R.id.save_profile_data);
        // The save menu item finishes the profile screen.
        assertTrue(profile.isFinishing());
        assertTrue(SignedIn.await(() -> "Ann Marie".equals(app.backend.state.user(app.userId).name())));
        assertTrue(SignedIn.await(() -> UserRepository.INSTANCE.getCurrentUser().getAdditionalLanguages().size() == 2));
        User saved = UserRepository.INSTANCE.getCurrentUser();
        assertEquals("Ann Marie", saved.getName());
        assertEquals("de", saved.getLanguage());
        // The local check compares as sets, so the order of the languages does not matter.
        assertEquals(new HashSet<>(Arrays.asList("fr", "es")), new HashSet<>(saved.getAdditionalLanguages()));

        // a later save that only renames keeps the languages
        MyProfileActivity again = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        EditText renamed = again.findViewById(R.id.et_profile_name);
        assertTrue(SignedIn.await(() -> "Ann Marie".equals(renamed.getText().toString())));
        renamed.setText("Ann");
        Shadows.shadowOf(again).clickMenuItem(R.id.save_profile_data);
        assertTrue(SignedIn.await(() -> "Ann".equals(UserRepository.INSTANCE.getCurrentUser().getName())));
        assertEquals("Ann", app.backend.state.user(app.userId).name());
        // The rename left the server's language list as it was.
        assertEquals("[\"fr\",\"es\"]", String.valueOf(app.backend.state.user(app.userId).vcard.get("subLanguages")));
        assertEquals(2, UserRepository.INSTANCE.getCurrentUser().getAdditionalLanguages().size());
    }

    @Test
    public void aBlankNameOrOneWithAnAtSignIsRefusedAndNotSaved() throws Exception {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        EditText name = profile.findViewById(R.id.et_profile_name);
        assertTrue(SignedIn.await(() -> "Ann".equals(name.getText().toString())));
        // A blank name and a name with an at sign must both be refused.
        for (String bad : new String[]{"  ", "ann@example.com"}) {
            name.setText(bad);
            Shadows.shadowOf(profile).clickMenuItem(R.id.save_profile_data);
            ShadowLooper.idleMainLooper();
            // A refused save keeps the screen open and shows the incorrect-name toast.
            assertFalse(bad, profile.isFinishing());
            assertEquals(profile.getString(R.string.incorrectNameAlert), ShadowToast.getTextOfLatestToast());
        }
        // The stored name is unchanged by either refused save.
        assertEquals("Ann", UserRepository.INSTANCE.getCurrentUser().getName());
    }

    @Test
    public void menuTabEntriesOpenTheirScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // the bottom bar takes one tab switch per 400 ms of the wall clock (System.currentTimeMillis)
        Thread.sleep(450);
        main.findViewById(R.id.tab_menu).performClick();
        ShadowLooper.idleMainLooper();
        // The menu header shows the signed-in user's name.
        assertEquals("Ann", ((TextView) main.findViewById(R.id.profile_name)).getText().toString());
        // Drops activities started while the screen was set up, so each check below sees only what
        // its tap started.
        Shadows.shadowOf(main).clearNextStartedActivities();

        main.findViewById(R.id.drawer_settings_container).performClick();
        assertEquals(SettingsActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.profile_header).performClick();
        // The profile screen starts only after the looper has run 300 ms on, not at once on the
        // click.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent profile = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MyProfileActivity.class.getName(), profile.getComponent().getClassName());

        main.findViewById(R.id.meetup_container).performClick();
        assertEquals(DialogsActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        assertTrue(AppSettings.getInstance().isNotifyEnabled());
        main.findViewById(R.id.not_disturb_container).performClick();
        // The do-not-disturb entry turns the global notify setting off straight away.
        assertFalse(AppSettings.getInstance().isNotifyEnabled());
    }
}
