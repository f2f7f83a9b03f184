/*
 * Shows the selected-contacts list, loaded by presenter.syncContacts. onActivityCreated starts a
 * first sync once the base class has created the presenter. After that, contact-change and merge
 * events, resume, clearing a search and tab events all go through reloadContacts, which either
 * syncs or records pendingReload for a later retry. A tap goes to the UserCallback host when there
 * is one; otherwise it opens ContactProfileActivity.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.contacts;

import android.os.Bundle;

import com.jalranex.droidtranslator.model.events.contacts.OnTabSelectionEvent;
import com.jalranex.droidtranslator.model.events.contacts.UserMergeEvent;
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.presentation.ui.activities.ContactProfileActivity;
import com.jalranex.droidtranslator.presentation.ui.adapters.ContactsAdapter2;
import com.jalranex.droidtranslator.util.AnalyticsTracker;

import org.greenrobot.eventbus.Subscribe;

/**
 * Tab of selected contacts. It reloads only while its tab is selected, isVisible() holds and no search is
 * active; otherwise the reload is deferred.
 */
public class SelectedContactsFragment extends BaseContactsFragment {

    /**
     * Stays false until the first OnTabSelectionEvent, so any reload before then is deferred.
     */
    private boolean selected;
    private boolean pendingReload = false;

    public static SelectedContactsFragment newInstance() {
        Bundle args = new Bundle();
        SelectedContactsFragment fragment = new SelectedContactsFragment();
        // Arguments are set but left empty.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ContactsAdapter2 createAdapter() {
        ContactsAdapter2 adapter = new ContactsAdapter2();
        // A UserCallback host takes the tap; otherwise the analytics event is sent and the profile
        // is opened.
        adapter.setClickListener(item -> {
            if (callback != null) {
                callback.onUser(item);
            } else {
                AnalyticsTracker.getInstance().sendEvent("contacts", "Open DROTR Contact", "SelectedContactsFragment");

                ContactProfileActivity.start(getActivity(), item.getUserId());
            }
        });
        return adapter;
    }

    @Override
    public void handleContactsDataChangedEvent(final UsersDataChanged event) {
        // Error events and events that are not for the contacts list are ignored.
        if (event.isError() || !event.isForContactsList()) {
            return;
        }
        reloadContacts();
    }

    @Override
    public void onResume() {
        // Runs after the base onResume has emptied the adapter.
        super.onResume();

        if (pendingReload) {
            reloadContacts();
        }
    }

    @Override
    public void handleMergeContacts(final UserMergeEvent event) {
        reloadContacts();
    }

    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);
        // onActivityCreated follows onCreateView, so the presenter exists here; this first sync
        // skips the selected, visible and search checks.
        presenter.syncContacts();
    }

    private void reloadContacts() {
        // All three conditions must hold; if any fails, the reload is only recorded.
        if (isVisible() && selected && !isSearchActive()) {
            presenter.syncContacts();
        } else {
            pendingReload = true;
        }
    }

    @Override
    public void clearSearch() {
        super.clearSearch();

        if (pendingReload) {
            pendingReload = false;
            reloadContacts();
        }
    }

    @Override
    public void onResult(String value) {
        AnalyticsTracker.getInstance().sendEvent("contacts", "Search Contacts", "SelectedContactsFragment");
        super.onResult(value);
    }

    @Subscribe
    public void onSelection(OnTabSelectionEvent event) {
        // The selection state is updated before the replay so that reloadContacts sees it; a
        // deselect event makes the replay defer again.
        selected = event.isSelected();
        if (pendingReload) {
            pendingReload = false;
            reloadContacts();
        }
    }

}
