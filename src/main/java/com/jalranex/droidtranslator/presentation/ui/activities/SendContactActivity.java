/*
 * Lets the user pick a contact and send that contact's details back to the caller as the activity
 * result. It starts on AllContactsFragment with search shown. A selected contact replaces it with
 * UserDetailsFragment on the back stack, and the toolbar switches to send mode. The secondary
 * toolbar button passes the edited name, user id and chosen phones and emails to RelayPresenter,
 * which is given this activity as its ReceiverView. receiveData packs them into the result extras
 * and finishes. setToolbarMode keeps title, search box and send button consistent with whichever
 * fragment is showing.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.DataToSend;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.mvp.sharing.receiver.ReceiverView;
import com.jalranex.droidtranslator.presentation.mvp.sharing.relay.RelayPresenter;
import com.jalranex.droidtranslator.presentation.mvp.sharing.relay.RelayView;
import com.jalranex.droidtranslator.presentation.ui.controls.ToolbarView;
import com.jalranex.droidtranslator.presentation.ui.fragments.UserDetailsFragment;
import com.jalranex.droidtranslator.presentation.ui.fragments.contacts.AllContactsFragment;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class SendContactActivity extends AppCompatActivity implements ReceiverView,
        AllContactsFragment.ContactSelectionHost {

    public static final String TAG = "SendContactActivity";

    /**
     * Each key is prefixed with TAG, so EXTRA_NAME is "SendContactActivityextra_name".
     */
    public static final String EXTRA_NAME = TAG + "extra_name";

    public static final String EXTRA_DROTR_LOGIN = TAG + "extra_drotr_login";

    public static final String EXTRA_PHONES = TAG + "extra_phones";

    public static final String EXTRA_EMAILS = TAG + "extra_emails";

    private static final String CONTACTS_FRAGMENT_TAG = TAG + "contacts_fragment";

    private ToolbarView toolbar;
    private View searchContainer;
    private EditText searchEditText;
    private RelayView presenter;
    private AllContactsFragment contactsFragment;
    private UserDetailsFragment userFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_contact);
        setupViews();
        // A fresh start shows the list. On recreation the fragment manager restores the fragments,
        // so only the toolbar mode and the field references are rebuilt.
        if (savedInstanceState == null) {
            showContactsList();
        } else {
            // The fragment now in fl_parent decides the mode: details means send mode, anything
            // else means list mode with search.
            if (getSupportFragmentManager().findFragmentById(R.id.fl_parent) instanceof UserDetailsFragment) {
                userFragment = (UserDetailsFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fl_parent);
                setToolbarMode(false);
            } else {
                setToolbarMode(true);
            }
            // Looked up after setToolbarMode, whose clearSearch needs the list's view, not built yet.
            contactsFragment = (AllContactsFragment) getSupportFragmentManager()
                    .findFragmentByTag(CONTACTS_FRAGMENT_TAG);
        }
        presenter = new RelayPresenter(this);
    }

    private void showContactsList() {
        setToolbarMode(true);
        if (contactsFragment == null) {
            contactsFragment = AllContactsFragment.newInstance(true);
        }
        // Added under CONTACTS_FRAGMENT_TAG so the recreation path in onCreate can find it again.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_parent, contactsFragment, CONTACTS_FRAGMENT_TAG)
                .commit();
    }

    private void showUserDetails(User user) {
        userFragment = UserDetailsFragment.newInstance(user);
        setToolbarMode(false);

        // Replace plus back stack means Back pops the details and shows the list again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_parent, userFragment)
                .addToBackStack((String) null)
                .commit();
    }

    private void setupViews() {
        toolbar = findViewById(R.id.select_contacts_toolbar);
        searchContainer = findViewById(R.id.select_contact_search_cont);
        toolbar.setMainButtonClickListener(view -> {
            onBackPressed();
            return Unit.INSTANCE;
        });
        searchEditText = (EditText) findViewById(R.id.search_edit_text);
        searchEditText.addTextChangedListener(new TextWatcher() {
            private int previousLength = 0;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Ignored while the edit text is not visible. previousLength skips repeated empty
            // queries: typing "a" then deleting it sends "a" and then "", but clearing an already
            // empty field sends nothing.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (searchEditText.getVisibility() == View.VISIBLE) {
                    if (charSequence.length() != 0 || previousLength != 0) {
                        previousLength = charSequence.length();
                        if (contactsFragment != null) {
                            contactsFragment.onResult(charSequence.toString());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        toolbar.setSecondaryButtonClickListener(view -> {
            // Does nothing until a contact's details are shown; the name is read from the name
            // view, so edits made there are what gets sent.
            if (userFragment != null) {
                presenter.sendData(userFragment.getNameView().getText().toString(),
                        userFragment.getUser().getUserId(),
                        userFragment.getSelectedPhones(), userFragment.getSelectedEmails());
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void receiveData(String name, String userId,
                            List<DataToSend> dataToSendPhones,
                            List<DataToSend> dataToSendEmails) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_DROTR_LOGIN, userId);
        // Both lists must be ArrayLists of Parcelable items, or these casts throw
        // ClassCastException.
        intent.putParcelableArrayListExtra(EXTRA_PHONES, (ArrayList<? extends Parcelable>) dataToSendPhones);
        intent.putParcelableArrayListExtra(EXTRA_EMAILS, (ArrayList<? extends Parcelable>) dataToSendEmails);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onContactSelected(User user) {
        showUserDetails(user);
    }

    @Override
    public void refreshContent() {
        setToolbarMode(true);
        // Needs contactsFragment to be set, unlike hideSearch, which null-checks it.
        contactsFragment.clearSearch();
    }

    private void showSearch() {
        searchContainer.setVisibility(View.VISIBLE);
        searchEditText.requestFocus();
    }

    private void hideSearch() {
        searchContainer.setVisibility(View.GONE);
        // Setting null clears the query; the watcher only forwards it when the edit text is
        // visible.
        searchEditText.setText(null);
        searchEditText.clearFocus();
        if (contactsFragment != null) {
            contactsFragment.clearSearch();
        }
    }

    private void showSecondaryButton() {
        toolbar.setSecondaryButtonVisibility(true);
    }

    private void hideSecondaryButton() {
        toolbar.setSecondaryButtonVisibility(false);
    }

    /**
     * true is the list-and-search mode with no send button; false is the contact-details mode with
     * the send button shown and the search cleared.
     */
    private void setToolbarMode(boolean isContactsSearched) {
        if (isContactsSearched) {
            toolbar.setTitleText(R.string.select_the_contact);
            showSearch();
            hideSecondaryButton();
        } else {
            toolbar.setTitleText(R.string.send_contact_title);
            hideSearch();
            showSecondaryButton();
        }
    }
}
