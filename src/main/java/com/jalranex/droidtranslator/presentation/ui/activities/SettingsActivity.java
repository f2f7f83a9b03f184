/*
 * Shows the settings menu. Its click handlers each log an analytics event under the "settings"
 * category and then open a screen: notifications, blocked contacts, profile, chat backup or auto
 * reply. The license screen opens without an event. The login is read once in onCreate and passed
 * to the blacklist and profile screens. One switch reads and writes the global hints flag in
 * AppSettings.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.controls.ToolbarView;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.session.AppSettings;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppPreferences;

import kotlin.Unit;

/**
 * Settings activity
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "TAG_" + SettingsActivity.class.getSimpleName();

    private ToolbarView toolbar;
    private SwitchCompat hintsSwitch;

    /**
     * Read once in onCreate and passed to the blacklist and profile screens under
     * "com.jalranex.droidtranslator.login".
     */
    private String userLogin = null;

    public void goBack(View view) {
        finish();
    }

    public void openNotificationsSettings(View view) {
        AnalyticsTracker.getInstance().sendEvent("settings", "Sounds and notifications", "SettingsActivity");

        startActivity(new Intent(this, NotificationsSettingsActivity.class));
    }

    public void openBlacklist(View view) {
        AnalyticsTracker.getInstance().sendEvent("settings", "Blocked", "SettingsActivity");

        Intent intent = new Intent(this, BlockedContactsListActivity.class);
        intent.putExtra("com.jalranex.droidtranslator.login", userLogin);
        startActivity(intent);
    }

    public void openManageAccount(View view) {
        AnalyticsTracker.getInstance().sendEvent("settings", "Edit profile", "SettingsActivity");

        Intent intent = new Intent(this, MyProfileActivity.class);
        intent.putExtra("com.jalranex.droidtranslator.login", userLogin);
        startActivity(intent);
    }

    public void onBackupChatsClicked(View view) {
        AnalyticsTracker.getInstance().sendEvent("settings", "Backup chats", "SettingsActivity");
        BackupChatsActivity.launch(this);
    }

    /**
     * Open auto reply activity
     */
    public void onAutoReplyClicked(View view) {
        AnalyticsTracker.getInstance().sendEvent("settings", "Autoreply", "SettingsActivity");
        AutoReplyActivity.startAutoReply(this);
    }

    public void onLicenseClicked(View view) {
        startActivity(new Intent(this, LicenseActivity.class));
    }


    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DROTRApp) getApplication()).getTracker(DROTRApp.TrackerId.APP_TRACKER);

        setContentView(R.layout.settings);

        // Read before setupViews so the handlers that pass userLogin on already have it.
        userLogin = AppPreferences.getCurrentUser(this);

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Started on every resume, as in the other activities that start this service.
        startService(new Intent(this, DrotrService_.class));
    }

    /**
     * Additional user interface setup
     */
    private void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setMainButtonClickListener(view -> {
            onBackPressed();
            return Unit.INSTANCE;
        });
        hintsSwitch = (SwitchCompat) findViewById(R.id.sw_hints);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // neither logs an event nor writes the setting back.
        boolean show = AppSettings.getInstance().isGlobalHints();
        hintsSwitch.setChecked(show);
        hintsSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            // The label follows the new state, for example "Turn on hints" when the switch is
            // checked.
            AnalyticsTracker.getInstance().sendEvent("settings", String.format("Turn %s hints", hintsSwitch.isChecked() ? "on" : "off"), "SettingsActivity");
            AppSettings.getInstance().setGlobalHints(b);
        });
    }
}
