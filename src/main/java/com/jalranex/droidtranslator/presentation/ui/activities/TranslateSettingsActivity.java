/*
 * Shows translation settings for one contact in a RecyclerView, with the contact login read from
 * the "contact_login" extra. toolbar and recyclerView are package-private and must be assigned by
 * a subclass before setupViews runs. setupViews then reads the login, configures the toolbar and
 * builds the adapter. The two-argument onCreate registers with the default EventBus, onDestroy
 * unregisters it, and finish adds a slide-out animation.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.adapters.TranslateSettingsAdapter;

import org.greenrobot.eventbus.EventBus;

public class TranslateSettingsActivity extends AppCompatActivity {

    Toolbar toolbar;

    RecyclerView recyclerView;

    private TranslateSettingsAdapter adapter;

    private String contactLogin;

    private LinearLayoutManager layoutManager;

    void setupViews() {
        // Must run before setupRecyclerView, which passes contactLogin to the adapter; without
        // extras the login stays null.
        readContactLogin();
        setupToolbar();
        setupRecyclerView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        EventBus.getDefault().register(this);
    }

    private void readContactLogin() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            contactLogin = bundle.getString("contact_login");
        }
    }

    private void setupRecyclerView() {
        adapter = new TranslateSettingsAdapter(this, contactLogin);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        // The title is set before setSupportActionBar hands the toolbar to the action bar.
        toolbar.setTitle(R.string.translation_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish, so the home button and every other finish use the
        // slide-left, slide-right animation.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
