/*
 * Builds the shared list screen for the contact tabs: onCreateView inflates a vertical
 * RecyclerView with sticky headers, takes its adapter from the subclass's createAdapter and
 * creates a ContactsSyncPresenter with this fragment as the view. The presenter hands results back
 * through showContacts or showError. The fragment is registered on the default EventBus from
 * onAttach to onDetach, so the @Subscribe handlers and their subclass overrides get contact
 * events. Search text comes in through onResult and filters the adapter, and searchActive tells
 * subclasses to hold reloads until clearSearch.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.ResultListener;
import com.jalranex.droidtranslator.callbacks.UserCallback;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.contacts.UserMergeEvent;
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.presentation.mvp.contacts.sync.ContactsSyncPresenter;
import com.jalranex.droidtranslator.presentation.mvp.contacts.syncview.ContactsSyncView;
import com.jalranex.droidtranslator.presentation.ui.adapters.ContactsAdapter2;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base fragment for all contacts list
 */
public abstract class BaseContactsFragment extends Fragment implements ResultListener, ContactsSyncView {

    private static final String TAG = "TAG_" + BaseContactsFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ContactsAdapter2 adapter;
    private LinearLayoutManager linearLayoutManager;
    private boolean searchActive;
    /**
     * Set only when the host context implements UserCallback; subclasses check it for null before
     * use.
     */
    protected UserCallback callback;
    /**
     * Created in onCreateView, so it is null until the view exists; subclass code that syncs must
     * run after that.
     */
    protected ContactsSyncPresenter presenter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UserCallback) {
            callback = (UserCallback) context;
        }
        // Paired with EventBus.getDefault().unregister(this) in onDetach(); the @Subscribe handlers here and in subclasses
        // depend on it.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.drotr_contacts_fragment_layout, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.contacts_progress);

        recyclerView = (RecyclerView) view.findViewById(R.id.drotr_contacts_recycler_view);
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Calls the subclass's createAdapter before the presenter exists, so that override must
        // not touch the presenter.
        setupRecyclerView();

        presenter = new ContactsSyncPresenter(this);

        return view;
    }

    /**
     * The base handler only drops error events; the subclasses override it to reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleContactsDataChangedEvent(final UsersDataChanged event) {
        if (event.isError()) {
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Empties the list on every resume; items come back only when the presenter calls
            // showContacts again.
            adapter.clearAll();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMergeContacts(final UserMergeEvent event) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    private void setupRecyclerView() {
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        // The sticky-header decoration is built from the same adapter instance, since it reads
        // header data from it.
        recyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));
    }

    @Override
    public void showContacts(List<User> contacts) {
        // The progress bar is hidden either way; an empty result hides the list and leaves the
        // adapter's previous items in place.
        progressBar.setVisibility(View.GONE);
        if (contacts.size() == 0) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setContacts(contacts);
        }
    }

    protected ContactsAdapter2 getAdapter() {
        return adapter;
    }

    protected abstract ContactsAdapter2 createAdapter();

    @Override
    public void onResult(String value) {
        // A null value leaves the current filter as is but still marks the search as active.
        if (value != null) {
            getAdapter().filter(value);
        }
        searchActive = true;
    }

    public void clearSearch() {
        // Subclasses call this first, then replay any reload they held while searching.
        getAdapter().filter("");
        searchActive = false;
    }

    public boolean isSearchActive() {
        return searchActive;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void showError(final Throwable t) {
        // Only hides the progress bar; the list keeps what it showed.
        progressBar.setVisibility(View.GONE);
    }
}
