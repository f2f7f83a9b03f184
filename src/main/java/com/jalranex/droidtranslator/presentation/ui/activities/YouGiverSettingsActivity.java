/*
 * Edits a delivery profile (name, country, city, address, phone and a confirmation checkbox)
 * through a YouGiverSettingsPresenter. initPresenter is called by the subclass after the views are
 * bound; it reads the user name and email-or-phone extras, creates and starts the presenter, and
 * applies the collapsed state of the reason section. The presenter fills the form through setters
 * and showProfile and controls the toolbar, loading overlay and messages. Clicks on the country
 * and city fields ask the presenter for lists, which come back through showCountryList and
 * showCityList as a picker dialog whose selection is returned to the presenter. Save sends every
 * field's current text and the checkbox state in one call.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.links.YouGiverLinks;
import com.jalranex.droidtranslator.presentation.mvp.yougiver.settings.YouGiverSettingsPresenter;
import com.jalranex.droidtranslator.presentation.mvp.yougiver.settings.YouGiverSettingsPresenterImpl;
import com.jalranex.droidtranslator.presentation.mvp.yougiver.view.YouGiverSettingsView;
import com.jalranex.droidtranslator.presentation.ui.dialog.ProfileLanguageDialog;
import com.jalranex.droidtranslator.presentation.ui.dialogs.BaseLanguageDialog;

import java.util.List;

public class YouGiverSettingsActivity extends AppCompatActivity implements YouGiverSettingsView {
    Toolbar toolbar;
    TextView tvTitle;
    TextView tvReasonAnswer;
    ImageView ivArrowDown;
    FrameLayout flProgressBar;
    TextView tvConfirm;
    CheckBox cbConfirm;
    EditText etUserName;
    EditText etCountry;
    EditText etCity;
    EditText etUserPhone;
    EditText etUserAddress;

    private YouGiverSettingsPresenter presenter;
    /**
     * Starts false, so the reason answer is hidden when the screen first opens.
     */
    boolean expanded = false;

    void initPresenter() {
        String receivedUserName = null;
        String emailOrPhone = null;
        Bundle extras = getIntent().getExtras();
        // Without extras, both values stay null and are passed to the presenter as null.
        if (extras != null) {
            receivedUserName = extras.getString("USER_NAME_KEY");
            emailOrPhone = extras.getString("EMAIL_PHONE_KEY");
        }
        presenter = new YouGiverSettingsPresenterImpl(this, receivedUserName, emailOrPhone);
        presenter.start();

        // Applies the initial collapsed state, with the answer hidden and the down arrow shown,
        // before any click.
        updateReasonVisibility();
        // Makes link spans in the confirmation text clickable; without this, taps on them do
        // nothing.
        tvConfirm.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Each click flips the state and redraws, so two clicks return to the collapsed view.
     */
    void toggleExpanded() {
        expanded = !expanded;
        updateReasonVisibility();
    }

    void onCountryClick() {
        presenter.showCountries();
    }

    void onCityClick() {
        presenter.showCities();
    }

    /**
     * Empty fields are passed as "" rather than null. The address argument comes before the phone
     * argument, unlike the field order in showProfile.
     */
    void onSaveClick() {
        presenter.saveProfile(etUserName.getText().toString(),
                etCountry.getText().toString(),
                etCity.getText().toString(),
                etUserAddress.getText().toString(),
                etUserPhone.getText().toString(),
                cbConfirm.isChecked());
    }

    /**
     * The learn-more, city and country blocks all call this, and each one opens the website.
     */
    void onBlockClick() {
        presenter.openWebsite();
    }

    @Override
    public void setToolbar(int title, int drawableId) {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        tvTitle.setText(title);
        toolbar.setNavigationIcon(drawableId);
        // The navigation icon goes through presenter.cancel instead of calling finish directly.
        toolbar.setNavigationOnClickListener(v -> presenter.cancel());
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void showMessage(int failure) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message comes from a string resource, and the OK button only dismisses the dialog.
        builder.setMessage(failure)
                .setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss());
        AlertDialog customDialog = builder.create();
        customDialog.show();
        // AlertDialog creates its buttons during show(), so the color can only be set after the
        // dialog is shown.
        final Button positiveButton = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(getResources().getColor(R.color.primary_dark));
    }

    @Override
    public void showToast(int failure) {
        Toast.makeText(this, failure, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showLoading(boolean visible) {
        // a repeated request to show while already shown keeps the progress visible
        if (visible)
            flProgressBar.setVisibility(View.VISIBLE);
        else
            flProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void setUserName(String userName) {
        etUserName.setText(userName);
    }

    @Override
    public void setCountry(String name) {
        etCountry.setText(name);
    }

    @Override
    public void setCity(String name) {
        etCity.setText(name);
    }

    @Override
    public void setEmail(String phone) {
        // The value goes into etUserPhone, the same field that showProfile fills with phoneNumber.
        etUserPhone.setText(phone);
    }

    @Override
    public void showProfile(String firstName, String countryName, String cityName, String street, String phoneNumber) {
        // Overwrites all five text fields, including any edits the user has not saved.
        etUserName.setText(firstName);
        etCountry.setText(countryName);
        etCity.setText(cityName);
        etUserAddress.setText(street);
        etUserPhone.setText(phoneNumber);
    }

    @Override
    public void showCountryList(List<String> list) {
        showPicker(true, list);
    }

    @Override
    public void showCityList(List<String> list) {
        showPicker(false, list);
    }

    @Override
    public void openUrl(String link) {
        YouGiverLinks.openLink(link, this);
    }

    /**
     * A null list opens no dialog. Both pickers share the same dialog, and the flag chooses which
     * presenter call receives the selection.
     */
    private void showPicker(boolean country, List<String> list) {
        if (list == null) {
            return;
        }
        ProfileLanguageDialog dialog;
        dialog = ProfileLanguageDialog.newInstance(list, 103);
        dialog.setListener(new BaseLanguageDialog.DialogCallback<String>() {
            @Override
            public void onSelected(String item) {
                // A country choice goes to selectCountry and a city choice goes to showCity.
                if (country)
                    presenter.selectCountry(item);
                else
                    presenter.showCity(item);
                // The dialog is dismissed both after a selection and when it reports being
                // dismissed.
                dialog.dismiss();
            }

            @Override
            public void onDismissed() {
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The arrow points up while the answer is shown and down while it is hidden.
     */
    private void updateReasonVisibility() {
        if (expanded) {
            tvReasonAnswer.setVisibility(View.VISIBLE);
            ivArrowDown.setBackgroundResource(R.drawable.ic_yougiver_arrow_grey_up);
        } else {
            tvReasonAnswer.setVisibility(View.GONE);
            ivArrowDown.setBackgroundResource(R.drawable.ic_yougiver_arrow_grey_down);
        }
    }
}
