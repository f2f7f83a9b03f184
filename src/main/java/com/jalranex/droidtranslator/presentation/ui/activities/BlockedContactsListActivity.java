/*
 * Shows the blocked-contacts list by hosting a BlockedContactsFragment in R.id.container under the
 * tag "BlockedContactsFragment", with the launching intent's extras as its arguments. On a fresh
 * start the fragment is always added. After recreation the tagged fragment is looked up, and a new
 * one is added only if the fragment manager no longer holds it. The toolbar hides the standard up
 * arrow and title in favour of its own subtitle and back button.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.fragments.BlockedContactsFragment;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppPreferences;

/**
 * Блокировка собеседников.
 */
public class BlockedContactsListActivity extends AppCompatActivity {
    private BlockedContactsFragment blockedContactsFragment;
    private String currentAccount;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DROTRApp application = (DROTRApp) getApplication();
        application.getTracker(DROTRApp.TrackerId.APP_TRACKER);

        Bundle extras = getIntent().getExtras();
        currentAccount = AppPreferences.getCurrentUser(this);

        AnalyticsTracker.getInstance().sendEvent("settings", "", "BlockedContactsListActivity");

        setContentView(R.layout.blacklist);

        // A null state means a first launch; after recreation the fragment manager restores its
        // fragments itself, so adding one every time would stack duplicates.
        if (savedInstanceState == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            blockedContactsFragment = new BlockedContactsFragment();
            blockedContactsFragment.setArguments(extras);
            // Вставляем в контейнер на blacklist
            ft.add(R.id.container, blockedContactsFragment, "BlockedContactsFragment");

            ft.commit();

        } else {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Found by the same tag that was used when it was added, so the tags must stay
            // identical.
            blockedContactsFragment = (BlockedContactsFragment) getSupportFragmentManager().findFragmentByTag("BlockedContactsFragment");
            if (blockedContactsFragment == null){
                blockedContactsFragment = new BlockedContactsFragment();
                blockedContactsFragment.setArguments(extras);
                // Вставляем в контейнер на blacklist
                ft.add(R.id.container, blockedContactsFragment, "BlockedContactsFragment");
            }
            // Committed even when the fragment was found, in which case the transaction is empty.
            ft.commit();

        }

        setupToolbar();
    }

    /**
     * Finishes directly instead of going through onBackPressed, unlike the toolbar back button.
     */
    public void goBack(View v) {
        finish();
    }

    private void setupToolbar() {

        toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The built-in up arrow and title are turned off because the custom subtitle and back
            // button in the toolbar layout take their place.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Insets and padding are set to zero so the custom layout reaches the toolbar edges.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setPadding(0, 0, 0, 0);

        TextView subTitle = (TextView) toolbar.findViewById(R.id.settings_toolbar_subtitle);
        subTitle.setText(R.string.black_list);

        RelativeLayout backButton = (RelativeLayout) toolbar.findViewById(R.id.settings_toolbar_back_button);

        backButton.setOnClickListener((View view) -> {
            onBackPressed();
        });
    }

}
