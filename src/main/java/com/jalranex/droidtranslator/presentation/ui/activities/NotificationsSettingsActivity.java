/*
 * Edits notification settings either globally or for one contact. When the intent has any extras,
 * it works on the contact_login given there; otherwise it uses the global values in AppSettings.
 * The switches are filled by refreshSwitchStates before their listeners are attached, and each
 * listener writes its switch to the global or per-contact setting and sends an analytics event.
 * The per-contact do-not-disturb switch turns that contact's notifications off and clears and
 * locks the three switches, with their listeners detached during the reset. Ringtone and
 * notification sound are picked in the system ringtone picker and stored as a title plus a URI
 * string.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.session.AppSettings;
import com.jalranex.droidtranslator.util.AnalyticsTracker;

public class NotificationsSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Login of the contact being edited. It is the empty string when extras exist without
     * contact_login, and it is not set at all in global mode.
     */
    private String contactLogin;
    /**
     * Chooses between the global AppSettings calls and the overloads keyed by contactLogin in
     * every read and write of this screen.
     */
    private boolean isGlobalSettings = true;

    private SwitchCompat popupsSwitch;
    private SwitchCompat lightIndicationSwitch;
    private SwitchCompat vibrationSwitch;
    private TextView callRingtoneTitle;
    private TextView notificationSoundTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.sounds_and_notifications_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Notification Settings");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Any extras at all switch the screen to per-contact mode, even if contact_login is
        // missing.
        if(getIntent().getExtras() != null){
            contactLogin = getIntent().getExtras().getString("contact_login", "");
            isGlobalSettings = false;
        } else {
            isGlobalSettings = true;
        }

        callRingtoneTitle = (TextView)findViewById(R.id.call_ringtone_title);
        notificationSoundTitle = (TextView)findViewById(R.id.notification_sound_title);

        findViewById(R.id.btn_choose_call_ringtone).setOnClickListener(this);
        findViewById(R.id.btn_choose_notification_sound).setOnClickListener(this);

        SwitchCompat notDisturbSwitch = (SwitchCompat) findViewById(R.id.btn_not_disturb);

        // Global mode shows the global sound titles. Contact mode shows the contact's titles and
        // enables do-not-disturb only while global notifications are on; the switch is checked
        // when the contact's notifications are off.
        if(isGlobalSettings) {
            if(callRingtoneTitle != null)
                callRingtoneTitle.setText(AppSettings.getInstance().getCallRingtoneTitle());
            if(notificationSoundTitle != null)
                notificationSoundTitle.setText(AppSettings.getInstance().getNotificationSoundTitle());
        } else {
            notDisturbSwitch.setEnabled(AppSettings.getInstance().isNotifyEnabled());
            // Loads the stored per-contact state before the listener is attached, so nothing is re-saved.
            notDisturbSwitch.setChecked(!AppSettings.getInstance().isNotifyEnabled(contactLogin));
            if(callRingtoneTitle != null)
                callRingtoneTitle.setText(AppSettings.getInstance().getCallRingtoneTitle(contactLogin));
            if(notificationSoundTitle != null)
                notificationSoundTitle.setText(AppSettings.getInstance().getNotificationSoundTitle(contactLogin));
        }
        // Do-not-disturb exists only per contact, so it is hidden in global mode.
        notDisturbSwitch.setVisibility(isGlobalSettings ? View.GONE : View.VISIBLE);
        popupsSwitch = (SwitchCompat)findViewById(R.id.btn_popups);
        lightIndicationSwitch = (SwitchCompat)findViewById(R.id.btn_light_indication);
        vibrationSwitch = (SwitchCompat)findViewById(R.id.btn_vibration);
        // Loads the switch states before any listener is attached, so these initial setChecked
        // calls save nothing and send no analytics events.
        refreshSwitchStates();
        popupsSwitch.setOnCheckedChangeListener(popupsListener);
        lightIndicationSwitch.setOnCheckedChangeListener(lightIndicationListener);
        vibrationSwitch.setOnCheckedChangeListener(vibrationListener);
        // The switch stores the inverse of its state: checked means this contact's notifications
        // are disabled.
        notDisturbSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            AppSettings.getInstance().setNotifyEnabled(contactLogin, !isChecked);

            // Turning do-not-disturb on forces the three switches off and disabled. The values
            // already stored for them are left as they were.
            if(isChecked){
                // listeners are detached so the forced reset is not saved as a user choice
                popupsSwitch.setOnCheckedChangeListener(null);
                lightIndicationSwitch.setOnCheckedChangeListener(null);
                vibrationSwitch.setOnCheckedChangeListener(null);

                popupsSwitch.setChecked(false);
                lightIndicationSwitch.setChecked(false);
                vibrationSwitch.setChecked(false);

                popupsSwitch.setEnabled(false);
                lightIndicationSwitch.setEnabled(false);
                vibrationSwitch.setEnabled(false);

                popupsSwitch.setOnCheckedChangeListener(popupsListener);
                lightIndicationSwitch.setOnCheckedChangeListener(lightIndicationListener);
                vibrationSwitch.setOnCheckedChangeListener(vibrationListener);

            } else {
                // Turning do-not-disturb off reloads the contact's stored values, and the enabled
                // state again follows the global notify flag.
                refreshSwitchStates();
            }
        });
    }

    /**
     * The enabled state always follows the global notify flag, in both modes. In global mode the
     * checked states are loaded only while global notifications are on, otherwise they are left as
     * they are; in contact mode the contact's stored values are always loaded. The do-not-disturb
     * state is not consulted here.
     */
    private void refreshSwitchStates() {
        boolean notifyEnabled = AppSettings.getInstance().isNotifyEnabled();
        popupsSwitch.setEnabled(notifyEnabled);
        lightIndicationSwitch.setEnabled(notifyEnabled);
        vibrationSwitch.setEnabled(notifyEnabled);

        if (isGlobalSettings) {
            if (AppSettings.getInstance().isNotifyEnabled()) {
                popupsSwitch.setChecked(AppSettings.getInstance().isPopupsEnabled());
                lightIndicationSwitch.setChecked(AppSettings.getInstance().isLightIndicationEnabled());
                vibrationSwitch.setChecked(AppSettings.getInstance().isVibrationEnabled());
            }
        } else {
            popupsSwitch.setChecked(AppSettings.getInstance().isPopupsEnabled(contactLogin));
            lightIndicationSwitch.setChecked(AppSettings.getInstance().isLightIndicationEnabled(contactLogin));
            vibrationSwitch.setChecked(AppSettings.getInstance().isVibrationEnabled(contactLogin));
        }
    }

    /**
     * These listeners are field initialisers, so they already exist when onCreate attaches them.
     * All three follow the same pattern: send an analytics event, then write the global or
     * per-contact value.
     */
    CompoundButton.OnCheckedChangeListener popupsListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AnalyticsTracker.getInstance().sendEvent("settings", "Pop-ups " + (isChecked ? "on" : "off"), "NotificationsSettingsActivity");

            if (isGlobalSettings) {
                AppSettings.getInstance().setPopupsEnabled(isChecked);
            } else {
                AppSettings.getInstance().setPopupsEnabled(NotificationsSettingsActivity.this.contactLogin, isChecked);
            }
        }
    };

    CompoundButton.OnCheckedChangeListener lightIndicationListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AnalyticsTracker.getInstance().sendEvent("settings", "Light indication " + (isChecked ? "on" : "off"), "NotificationsSettingsActivity");

            if (isGlobalSettings) {
                AppSettings.getInstance().setLightIndicationEnabled(isChecked);
            } else {
                AppSettings.getInstance().setLightIndicationEnabled(NotificationsSettingsActivity.this.contactLogin, isChecked);
            }
        }
    };

    CompoundButton.OnCheckedChangeListener vibrationListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AnalyticsTracker.getInstance().sendEvent("settings", "Vibration " + (isChecked ? "on" : "off"), "NotificationsSettingsActivity");

            if (isGlobalSettings) {
                AppSettings.getInstance().setVibrationEnabled(isChecked);
            } else {
                AppSettings.getInstance().setVibrationEnabled(NotificationsSettingsActivity.this.contactLogin, isChecked);
            }
        }
    };

    /**
     * The Up arrow closes the screen through finish, which adds the slide animation; other items
     * fall through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:{
                finish();
                return true;
            }
            default:return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both buttons open the system ringtone picker, filtered to ringtones or notification sounds
     * and preselecting the stored URI. In global mode an empty login is passed instead of
     * contactLogin. Request codes 276 and 163 tell the two results apart.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_choose_call_ringtone: {
                AnalyticsTracker.getInstance().sendEvent("settings", "Choose ringtone", "NotificationsSettingsActivity");

                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.choose_call_ringtone_title));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, AppSettings.getInstance().getCallRingtoneUri(isGlobalSettings ? "" : contactLogin));
                startActivityForResult(intent, 276);
            }
            break;
            case R.id.btn_choose_notification_sound: {
                AnalyticsTracker.getInstance().sendEvent("settings", "Notification sound", "NotificationsSettingsActivity");

                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.choose_notification_ringtone_title));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, AppSettings.getInstance().getNotificationSoundUri(isGlobalSettings ? "" : contactLogin));
                startActivityForResult(intent, 163);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a missing result intent leaves the settings unchanged.
        if (resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            String title;
            String uriStr;
            // The picker returns no URI when the silent option is chosen. That case is stored as
            // the literal "soundless" with the localised silent title; otherwise the title is the
            // ringtone's display title.
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                title = ringtone.getTitle(this);
                uriStr = uri.toString();
            } else {
                title = getString(R.string.ringtone_soundless_title);
                uriStr = "soundless";
            }

            // The request code picks which setting is written and which title view is updated;
            // both modes store the same title and URI pair.
            if (requestCode == 276) {
                if (isGlobalSettings) {
                    AppSettings.getInstance().setCallRingtone(title, uriStr);
                } else {
                    AppSettings.getInstance().setCallRingtone(contactLogin, title, uriStr);
                }
                callRingtoneTitle.setText(title);
            } else if (requestCode == 163) {
                if (isGlobalSettings) {
                    AppSettings.getInstance().setNotificationSound(title, uriStr);
                } else {
                    AppSettings.getInstance().setNotificationSound(contactLogin, title, uriStr);
                }
                notificationSoundTitle.setText(title);
            }
        }
    }

    /**
     * Plays the slide-out animation instead of the default exit transition on every close,
     * including Up and back.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
