/*
 * Shows a searchable list of presentees and hands the user's choices to a ContactsPresenter.
 * initPresenter is called by the VideoPickerActivity_-style subclass after the views are bound; it
 * creates the presenter with this screen as its view and asks it to load contacts. The presenter
 * then calls back through the ContactsScreen methods: setBackIcon installs the toolbar and search
 * listeners, showItems builds the adapter, and showResult opens a share chooser. Between onResume
 * and onPause the activity is registered on the default EventBus, so YouGiverLinkResponse events
 * are passed to presenter.onResult only while the screen is in the foreground. Typing in the
 * search field filters the adapter on each change.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.links.YouGiverLinks;
import com.jalranex.droidtranslator.model.events.other.YouGiverLinkResponse;
import com.jalranex.droidtranslator.model.yougiver.YouGiverMainPresenteeItem;
import com.jalranex.droidtranslator.presentation.mvp.contacts.contract.ContactsContract2;
import com.jalranex.droidtranslator.presentation.mvp.contacts.contract.ContactsPresenter;
import com.jalranex.droidtranslator.presentation.mvp.contacts.screen.ContactsScreen;
import com.jalranex.droidtranslator.presentation.ui.adapters.YouGiverPresenteeAdapter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class YouGiverChoosePresenteeActivity extends AppCompatActivity implements ContactsScreen {
    Toolbar toolbar;
    RelativeLayout searchContainer;
    RelativeLayout clearButton;
    EditText searchEditText;
    TextView titleView;
    RecyclerView presenteeList;
    FrameLayout progressContainer;
    FrameLayout tutorialContainer;
    TextView tvGotIt;
    /**
     * Created in initPresenter; the toolbar, search and EventBus handlers all call into it.
     */
    private ContactsContract2 presenter;
    /**
     * Stays null until the first showItems call, and filterPresentees ignores queries until then.
     */
    private YouGiverPresenteeAdapter adapter;


    /**
     * Runs once the view fields are bound; the presenter receives this screen as its view and
     * starts loading contacts immediately.
     */
    void initPresenter() {
        presenter = new ContactsPresenter(this);
        presenter.loadContacts();
    }


    @Override
    public void setBackIcon(int drawableId) {
        // Besides setting the navigation icon, this method installs every toolbar and search
        // listener, so none of those listeners exist until the presenter calls setBackIcon.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(drawableId);

        toolbar.setNavigationOnClickListener(view -> presenter.goBack());
        // May be null; opening the search then skips showing the keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Opening search replaces the title and search button with the edit field and clear
        // button, focuses the field and forces the keyboard open.
        searchContainer.setOnClickListener(v -> {
            searchContainer.setVisibility(View.GONE);
            clearButton.setVisibility(View.VISIBLE);
            searchEditText.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            searchEditText.requestFocus();
            if (imm != null) {
                imm.toggleSoftInputFromWindow(searchEditText.getApplicationWindowToken(),
                        InputMethodManager.SHOW_FORCED, 0);
            }
        });
        // The clear button closes search entirely and resets it; it does not just empty the text.
        clearButton.setOnClickListener(v -> hideSearch(imm));
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filters on every change using the full current text. For example, typing "an"
                // filters first with "a" and then with "an".
                filterPresentees(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The tutorial's got-it button is routed through the presenter instead of hiding the
        // container directly.
        tvGotIt.setOnClickListener(v -> presenter.hideProgress());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so this activity is registered at most once and
        // receives events only while resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void showItems(List<YouGiverMainPresenteeItem> emails) {
        // A new adapter is built on each call, so any filter applied to the previous list is
        // dropped. The two lambdas pass request and invite actions back to the presenter.
        adapter = new YouGiverPresenteeAdapter(emails, request -> {
            presenter.sendRequest(request);
        }, user -> {
            presenter.inviteUser(user);
        });
        presenteeList.setLayoutManager(new LinearLayoutManager(this));
        presenteeList.setAdapter(adapter);
    }

    private void hideSearch(InputMethodManager imm) {
        imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
        searchContainer.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.GONE);
        searchEditText.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        // Clearing the text triggers onTextChanged with an empty string, which calls
        // filterPresentees("") and resets the list filter.
        searchEditText.setText(null);
        searchEditText.clearFocus();
    }

    @Override
    public void finishScreen() {
        // Hides the keyboard before finishing, so it is not left open over the previous screen.
        if (getSystemService(INPUT_METHOD_SERVICE) != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
        finish();
    }

    @Override
    public void showError(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress(boolean show) {
        progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showResult(String url, String userName) {
        // The user name is inserted into the sharing text resource, and the URL is appended
        // directly after it with no separator.
        String format = getResources().getString(R.string.yougiver_sharing_text, userName);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.yougiver_sharing_title));
        share.putExtra(Intent.EXTRA_TEXT, format + url);
        share.setType("text/plain");
        // Wraps the send intent in a system chooser with an empty title.
        startActivity(Intent.createChooser(share, ""));
    }

    @Override
    public void setLoading(boolean show) {
        // Toggles the tutorial overlay rather than the progress container.
        tutorialContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showName(String userName) {
        // Passes userName as the link argument to YouGiverLinks.openLink.
        YouGiverLinks.openLink(userName, this);
    }

    public void filterPresentees(String query) {
        // Ignores the query when it is null or when no adapter exists yet because showItems has
        // not run.
        if (query != null && adapter != null) {
            adapter.filter(query);
        }
    }

    @Subscribe
    public void giftLinkReceive(YouGiverLinkResponse linkResponse) {
        if (linkResponse != null) {
            presenter.onResult(linkResponse.getUrl(), linkResponse.getScenario());
        }
    }
}
