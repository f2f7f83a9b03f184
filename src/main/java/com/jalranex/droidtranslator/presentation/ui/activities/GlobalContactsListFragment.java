/*
 * Searches users from a toolbar text field and lists the results. Submitting the query starts
 * DrotrService_, stores the query and calls ContactsSyncPresenter.searchContacts. The presenter
 * answers through showContacts or showError, which hide the progress view and either fill the
 * adapter or show the not-found view. Tapping a result marks that user as a contact and opens a
 * MiniProfileDialog. The host must be SearchActivity, because setupSearchBar casts getActivity to
 * it.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.mvp.contacts.sync.ContactsSyncPresenter;
import com.jalranex.droidtranslator.presentation.mvp.contacts.syncview.ContactsSyncView;
import com.jalranex.droidtranslator.presentation.ui.adapters.ContactsAdapter2;
import com.jalranex.droidtranslator.presentation.ui.dialogs.MiniProfileDialog;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.NetworkUtils;

import java.util.List;

public class GlobalContactsListFragment extends Fragment implements ContactsSyncView {

    private ContactsAdapter2 contactsAdapter;
    private RecyclerView resultsRecycler;
    private EditText searchEditText;
    /**
     * Last query submitted through performSearch, empty until then; onActivityResult reruns it.
     */
    private String searchQuery = "";
    private TextView notFoundView;
    private View progressView;
    private String userLogin;

    protected ContactsSyncPresenter presenter;

    private MenuItem clearMenuItem;

    @SuppressLint("ClickableViewAccessibility")
    private void setupResultsRecycler(View root, Context context) {
        resultsRecycler = root.findViewById(R.id.search_contacts_recycler_view);
        resultsRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        contactsAdapter = createContactsAdapter();
        resultsRecycler.setAdapter(contactsAdapter);
        resultsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        AppUtils.hideKeyboardFromView(recyclerView);
                        break;
                }
            }
        });
    }

    /**
     * The presenter is always queried, and the spinner appears only when shouldRequestServer is
     * true; both callers pass true.
     */
    private void searchContacts(boolean shouldRequestServer, String query) {
        presenter.searchContacts(query);
        if (shouldRequestServer) {
            showProgress();
        }
    }

    /**
     * Null-checked because progressView is assigned in onCreateView after the setup helpers run.
     */
    private void showProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A click sets drotrContact on the tapped User object itself before building the dialog, and
     * does nothing when there is no fragment manager.
     */
    private ContactsAdapter2 createContactsAdapter() {
        ContactsAdapter2 contactsAdapter = new ContactsAdapter2();
        contactsAdapter.setClickListener(user -> {
            final FragmentManager fm = getFragmentManager();
            if (fm != null) {
                user.setDrotrContact(true);
                MiniProfileDialog dialog = MiniProfileDialog.newInstance(user);
                dialog.setListener(actionListener);
                dialog.show(fm, null);
            }
        });

        return contactsAdapter;
    }

    /**
     * Only onContactAdded acts, passing the user to presenter.removeContact; the other three
     * callbacks do nothing.
     */
    private MiniProfileDialog.ContactChangeListener actionListener = new MiniProfileDialog.ContactChangeListener() {
        @Override
        public void onContactAdded(User user) {
            presenter.removeContact(user);
        }

        @Override
        public void onContactDeleted(User user) {

        }

        @Override
        public void onContactBlocked(User user) {

        }

        @Override
        public void onContactUnblocked(User user) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.global_contacts, container, false);

        presenter = new ContactsSyncPresenter(this);

        setupResultsRecycler(root, getActivity());
        setupSearchBar(root);
        userLogin = AppPreferences.getCurrentUser(DROTRApp.getAppContext());

        notFoundView = root.findViewById(R.id.search_not_found_view);
        progressView = root.findViewById(R.id.progress);
        // This makes onCreateOptionsMenu run and set clearMenuItem; until it does, the text
        // watcher's null checks skip the clear item.
        setHasOptionsMenu(true);

        return root;
    }

    /**
     * Becoming visible hides any progress view left over from an earlier search.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            hideProgress();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The clear item starts hidden. A click empties the field, clears the results and makes the
     * progress view INVISIBLE rather than GONE, which relies on getView being non-null.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        clearMenuItem = menu.findItem(R.id.action_clear);

        clearMenuItem.setVisible(false);
        clearMenuItem.setOnMenuItemClickListener(item -> {
            if (searchEditText != null) {
                searchEditText.setText("");
                contactsAdapter.clearAll();
                getView().findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            }
            return true;
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 12345 with RESULT_OK and non-null data reruns the last submitted query.
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                searchContacts(true, searchQuery);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The adapter always gets the list, and the not-found view is shown exactly when the list is
     * empty.
     */
    @Override
    public void showContacts(List<User> users) {
        hideProgress();
        contactsAdapter.setContacts(users);
        if (users.size() > 0) {
            notFoundView.setVisibility(View.GONE);
        } else {
            notFoundView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A failure is shown the same way as an empty result: no progress, no rows, and the not-found
     * view.
     */
    @Override
    public void showError(Throwable e) {
        hideProgress();
        contactsAdapter.clearAll();
        notFoundView.setVisibility(View.VISIBLE);
    }

    private void setupSearchBar(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.search_toolbar);
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // SearchActivity.
        SearchActivity activity = (SearchActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setTitle((CharSequence) null);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        searchEditText = rootView.findViewById(R.id.search_edit_text);
        // Root padding, toolbar insets and toolbar padding are zeroed so the search field can span
        // the whole toolbar.
        rootView.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setPadding(0, 0, 0, 0);
        // beforeTextChanged hides the clear item on every edit, and onTextChanged then shows it
        // again only when the new text is non-empty.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (clearMenuItem != null) {
                    clearMenuItem.setVisible(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (clearMenuItem != null) {
                    if (s.toString().isEmpty()) {
                        clearMenuItem.setVisible(false);
                    } else {
                        clearMenuItem.setVisible(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The IME search action checks the network first and always consumes the event. A plain
        // Enter key, arriving as IME_NULL, searches with no network check. A null event or any
        // other action returns false, so default handling continues.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (NetworkUtils.isNetworkAvailable()) {
                    performSearch();
                } else {
                    Toast.makeText(
                            GlobalContactsListFragment.this.getActivity(),
                            R.string.error_no_connection_message,
                            Toast.LENGTH_LONG
                    ).show();
                }
                return true;
            } else if (actionId == EditorInfo.IME_NULL) {
                if (event == null) {
                    return false;
                }
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    performSearch();
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        });
    }

    /**
     * Does nothing when the field is empty. Otherwise it starts DrotrService_, then saves the text
     * as searchQuery and searches with it.
     */
    private void performSearch() {
        if (searchEditText != null && searchEditText.getText().length() > 0) {
            getActivity().startService(new Intent(getActivity(), DrotrService_.class));
            searchQuery = searchEditText.getText().toString();
            searchContacts(true, searchEditText.getText().toString());
        }
    }
}
