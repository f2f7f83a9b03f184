/*
 * Robolectric tests of NotificationsSettingsActivity. Each test opens the screen either with no
 * chat or with one chat id, flips switches by clicking them, and checks what AppSettings then
 * returns globally and for each chat. It then reopens the screen to check that the switches show
 * the stored values.
 */
package com.jalranex.droidtranslator.presentation.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.activities.NotificationsSettingsActivity;
import com.jalranex.droidtranslator.session.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The notification switches are stored in AppSettings (globally or for one chat) and read back. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsSettingsTest {

    /**
     * With a null chat the screen edits the global settings; otherwise the chat id goes in the
     * contact_login extra.
     */
    private static NotificationsSettingsActivity open(String chat) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsSettingsActivity.class);
        if (chat != null) {
            intent.putExtra("contact_login", chat);
        }
        NotificationsSettingsActivity screen = Robolectric.buildActivity(NotificationsSettingsActivity.class, intent).setup().get();
        // Runs work the screen posted while it was being set up, so the switches show their
        // values.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Clicks the switch and then idles the looper so its change is stored; the view is returned
     * for checks on its state.
     */
    private static SwitchCompat toggle(NotificationsSettingsActivity screen, int id) {
        SwitchCompat view = screen.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
        return view;
    }

    @Test
    public void globalSwitchesAreStoredAndReadBack() {
        NotificationsSettingsActivity screen = open(null);
        // Popups start out on, and the do-not-disturb switch is hidden when no chat is given.
        assertTrue(((SwitchCompat) screen.findViewById(R.id.btn_popups)).isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_not_disturb).getVisibility());
        toggle(screen, R.id.btn_popups);
        toggle(screen, R.id.btn_vibration);
        assertFalse(AppSettings.getInstance().isPopupsEnabled());
        assertFalse(AppSettings.getInstance().isVibrationEnabled());
        // Light indication was not touched, so it keeps its default of on.
        assertTrue(AppSettings.getInstance().isLightIndicationEnabled());

        // A fresh screen reads the stored values back.
        NotificationsSettingsActivity again = open(null);
        assertFalse(((SwitchCompat) again.findViewById(R.id.btn_popups)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.btn_vibration)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.btn_light_indication)).isChecked());
    }

    @Test
    public void perChatSwitchesStayWithTheChatAndDoNotDisturbSilencesIt() {
        NotificationsSettingsActivity screen = open("group-1");
        toggle(screen, R.id.btn_vibration);
        // The change is stored for this chat only: the global value stays on, and another chat
        // falls back to it.
        assertFalse(AppSettings.getInstance().isVibrationEnabled("group-1"));
        assertTrue("the global value is untouched", AppSettings.getInstance().isVibrationEnabled());
        assertTrue("another chat falls back to the global value", AppSettings.getInstance().isVibrationEnabled("group-2"));

        SwitchCompat notDisturb = toggle(screen, R.id.btn_not_disturb);
        assertTrue(notDisturb.isChecked());
        // Do-not-disturb turns notifications off for this chat while the global setting stays on,
        // and it disables the popups switch.
        assertFalse(AppSettings.getInstance().isNotifyEnabled("group-1"));
        assertTrue(AppSettings.getInstance().isNotifyEnabled());
        assertFalse(((SwitchCompat) screen.findViewById(R.id.btn_popups)).isEnabled());
        assertTrue("the forced reset is not saved", AppSettings.getInstance().isPopupsEnabled("group-1"));

        NotificationsSettingsActivity again = open("group-1");
        assertFalse(((SwitchCompat) again.findViewById(R.id.btn_vibration)).isChecked());
        // On reopening, the popups switch is checked again, because the forced reset was not
        // saved.
        assertTrue(((SwitchCompat) again.findViewById(R.id.btn_popups)).isChecked());
    }
}
