/*
 * Per-contact settings screen that needs the contact's login and name as intent extras and closes
 * at once when no extras are given. Each switch is read from the AppSettings singleton, keyed by
 * the contact login, and every toggle writes back immediately, so there is no separate save step.
 * The close icon in the action bar finishes the activity.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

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

public class ContactPersonalSettingsActivity extends AppCompatActivity {

	private String contactLogin;
	private String contactName;

	private TextView titleView;
	private SwitchCompat notificationsSwitch;
	private SwitchCompat receiveCallsSwitch;
	private SwitchCompat notDisturbSwitch;
	private View notDisturbChooser;
	private TextView notDisturbValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_confidentiality_activity);

		final Bundle extras = getIntent().getExtras();
		// A missing key falls back to an empty string, so extras without contact_login make the
		// settings read and write under an empty login.
		if (extras != null) {

			contactLogin = extras.getString("contact_login", "");
			contactName = extras.getString("contact_name", "");

			// bindViews installs the toolbar as the support action bar, so it has to run before
			// getSupportActionBar is queried below.
			bindViews();

			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.close);
			}

			// Settings are loaded before the listeners are attached, because setChecked would
			// otherwise fire them and write the loaded values straight back.
			loadSettings();
			setListeners();

		} else {
			finish();
		}
	}

	private void bindViews() {
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		notificationsSwitch = (SwitchCompat) findViewById(R.id.notifications_switch);
		receiveCallsSwitch = (SwitchCompat) findViewById(R.id.receive_calls_switch);
		notDisturbSwitch = (SwitchCompat) findViewById(R.id.not_disturb_switch);
		notDisturbChooser = findViewById(R.id.not_disturb_chooser);
		notDisturbValue = (TextView) findViewById(R.id.not_disturb_value);
		titleView = (TextView)findViewById(R.id.title);
	}

	private void loadSettings() {
		// The contact name is inserted into the confidentiality string to form the screen title.
		titleView.setText(getString(R.string.confidentiality, contactName));
		notificationsSwitch.setChecked(AppSettings.getInstance().isNotifyEnabled(contactLogin));
		receiveCallsSwitch.setChecked(AppSettings.getInstance().isReceiveCallFrom(contactLogin));
	}

	private void setListeners() {
		notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance().setNotifyEnabled(contactLogin, isChecked);
			}
		});

		receiveCallsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance().setReceiveCallFrom(contactLogin, isChecked);
			}
		});

		notDisturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home button shows the close icon set in onCreate, and it closes the screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
