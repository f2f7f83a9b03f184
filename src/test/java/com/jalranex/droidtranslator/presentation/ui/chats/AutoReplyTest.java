/*
 * Signs in a user before each test, then drives the auto-reply screen. An empty text with replies
 * switched on must be refused with a toast while the backend's user record stays without an
 * autoresponder. A real text must reach that record with enabled_for_msg true and be mirrored in
 * AppSettings. The alarm scheduled at the saved end date must switch auto-reply off when fired.
 * The steps have to run in this order, because the alarm is only checked after a successful save.
 */
package com.jalranex.droidtranslator.presentation.ui.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.activities.AutoReplyActivity;
import com.jalranex.droidtranslator.session.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.backend.State;

/** AutoReplyActivity sends the auto-reply to the backend, keeps it, and its alarm (AlarmReceiver) ends it. */
@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {
    /**
     * A fresh signed-in session per test, holding the backend and the user id.
     */
    private SignedIn app;

    @Before
    public void signIn() throws Exception {
        app = SignedIn.start("+15550002501", "Ann");
    }

    @Test
    public void savesAutoReplyOnServerAndAlarmEndsIt() throws Exception {
        // setup() runs create, start and resume, so the views are ready to use.
        AutoReplyActivity screen = Robolectric.buildActivity(AutoReplyActivity.class).setup().get();
        EditText message = screen.findViewById(R.id.et_auto_reply_message);
        ((CompoundButton) screen.findViewById(R.id.switch_auto_reply_incoming_msg)).setChecked(true);
        // The backend's record for the signed-in user; its autoresponder field shows whether a
        // save reached the server.
        State.User me = app.backend.state.user(app.userId);

        // an empty text with replies on is refused before anything is sent
        message.setText("");
        screen.findViewById(R.id.btnSecondary).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        assertNull(me.autoresponder);

        message.setText("Away until tonight");
        screen.findViewById(R.id.btnSecondary).performClick();
        // The save completes asynchronously, so the test polls the looper, for up to 10 s, until
        // the setting flips.
        assertTrue(SignedIn.await(() -> AppSettings.getInstance().isAutoReplyMessages()));
        JsonObject sent = me.autoresponder;
        assertNotNull(sent);
        // The whole JSON body is passed as the failure message, so a mismatch shows what was
        // actually sent.
        assertEquals(sent.toString(), "Away until tonight", sent.get("message").getAsString());
        assertTrue(sent.get("enabled_for_msg").getAsBoolean());
        // Only the incoming-messages switch was turned on, so the calls flag must stay off.
        assertFalse(AppSettings.getInstance().isAutoReplyCalls());
        assertEquals("Away until tonight", AppSettings.getInstance().getAutoReplyMessage());

        // the alarm set for the end of the period switches auto-reply off
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm end = alarms.getNextScheduledAlarm();
        assertNotNull(end);
        // The alarm fires exactly at the end date that AppSettings stored.
        assertEquals(AppSettings.getInstance().getAutoReplyEndDate(), end.triggerAtTime);
        // Sending the PendingIntent delivers the alarm's broadcast; the looper is then idled so
        // the receiver runs before the check.
        end.operation.send();
        ShadowLooper.idleMainLooper();
        assertFalse(AppSettings.getInstance().isAutoReplyMessages());
    }
}
