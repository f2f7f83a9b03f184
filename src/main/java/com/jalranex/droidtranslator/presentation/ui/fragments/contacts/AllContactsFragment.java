/*
 * Shows every contact in the shared list from BaseContactsFragment, loading it with
 * presenter.syncAllContacts over the activity's content resolver. Loads start in onCreateView and
 * on contact-change and merge events; a load that cannot run is remembered in reloadPending and
 * replayed by clearSearch or by the next OnTabSelectionEvent. A tap is routed by the send-mode
 * flag read from the arguments: in send mode it goes to the ContactSelectionHost, otherwise to the
 * UserCallback or a profile screen.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.contacts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.contacts.OnTabSelectionEvent;
import com.jalranex.droidtranslator.model.events.contacts.UserMergeEvent;
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.presentation.ui.activities.ContactProfileActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.PhoneContactProfileActivity;
import com.jalranex.droidtranslator.presentation.ui.adapters.ContactsAdapter2;
import com.jalranex.droidtranslator.util.AnalyticsTracker;

import org.greenrobot.eventbus.Subscribe;

/**
 * Contacts tab listing all contacts. In send mode a tap hands the contact to the host instead of
 * opening a profile. Loads are deferred while a search is active or while isAdded() is false.
 */
public class AllContactsFragment extends BaseContactsFragment {

    private static final String keyPrefix = "a";
    /**
     * Used by both newInstance and onCreate, so the flag is written and read under the same key.
     */
    private static final String sendContactKey = keyPrefix + "bundle_send_contact";
    /**
     * Set by loadContacts when it cannot sync; clearSearch and onSelection clear it and retry, and
     * the retry sets it again if the fragment is still searching or not added.
     */
    private boolean reloadPending = false;
    /**
     * Null when the host context does not implement ContactSelectionHost; each use is
     * null-checked.
     */
    private ContactSelectionHost listener;
    /**
     * Stays false when the fragment was created without arguments.
     */
    private boolean sendContact;

    /**
     * Implemented by the host context: refreshContent is called on every resume, onContactSelected
     * on each tap in send mode.
     */
    public interface ContactSelectionHost {
        void refreshContent();

        void onContactSelected(User user);
    }

    public static AllContactsFragment newInstance(boolean sendContact) {
        Bundle b = new Bundle();
        b.putBoolean(sendContactKey, sendContact);
        AllContactsFragment fragment = new AllContactsFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ContactSelectionHost) {
            listener = (ContactSelectionHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            sendContact = getArguments().getBoolean(sendContactKey, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after BaseContactsFragment.onResume has emptied the adapter.
        if (listener != null) {
            listener.refreshContent();
        }
    }

    @Override
    protected ContactsAdapter2 createAdapter() {
        ContactsAdapter2 adapter = new ContactsAdapter2();
        // Send mode always takes the tap first; otherwise a UserCallback host gets it, and only
        // without one is a profile opened.
        adapter.setClickListener(item -> {
            if (sendContact) {
                if (listener != null) {
                    listener.onContactSelected(item);
                }
            } else {
                AnalyticsTracker.getInstance().sendEvent("contacts", "Open Contact", "AllContactsFragment");

                if (callback != null) {
                    callback.onUser(item);
                } else if (item.isDrotrContact()) {
                    ContactProfileActivity.start(getActivity(), item.getUserId());
                } else {
                    PhoneContactProfileActivity.launcher.start((getContext()), item.getUserId());
                }
            }
        });
        return adapter;
    }

    @Override
    public void handleContactsDataChangedEvent(UsersDataChanged event) {
        // Error events and events that are not for the contacts list never trigger a load.
        if (event.isError() || !event.isForContactsList()) {
            return;
        }
        loadContacts();
    }

    @Override
    public void handleMergeContacts(UserMergeEvent event) {
        // Every merge event triggers a load, whatever it carries.
        loadContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = super.onCreateView(inflater, container, savedInstanceState);

        // Must follow super.onCreateView, which creates the presenter that loadContacts calls.
        loadContacts();
        return baseView;
    }

    @Override
    public void clearSearch() {
        super.clearSearch();

        if (reloadPending) {
            reloadPending = false;
            loadContacts();
        }
    }

    @Override
    public void onResult(String value) {
        AnalyticsTracker.getInstance().sendEvent("contacts", "Search Contacts", "AllContactsFragment");
        super.onResult(value);
    }

    private void loadContacts() {
        if (isAdded() && !isSearchActive()) {
            // getActivity() is non-null here because isAdded() was just checked.
            presenter.syncAllContacts(getActivity().getContentResolver());
        } else {
            reloadPending = true;
        }
    }

    @Subscribe
    public void onSelection(OnTabSelectionEvent event) {
        // Replays on any tab event, whether the tab was selected or deselected.
        if (reloadPending) {
            reloadPending = false;
            loadContacts();
        }
    }

}
