package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.presentation.ui.activities.ContactProfileActivity;
import com.jalranex.droidtranslator.presentation.ui.adapters.ContactsAdapter2;
import com.jalranex.droidtranslator.presentation.ui.fragments.contacts.BaseContactsFragment;

/**
 * The black list: the users UsersManager keeps as blocked. A tap opens the contact's profile, where
 * the user can be unblocked; the list reloads when contact data changes.
 */
public class BlockedContactsFragment extends BaseContactsFragment {

    @Override
    protected ContactsAdapter2 createAdapter() {
        ContactsAdapter2 adapter = new ContactsAdapter2();
        adapter.setClickListener(user -> ContactProfileActivity.start(getActivity(), user.getUserId()));
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // loadLastContacts reads UsersManager's blocked users.
        presenter.loadLastContacts();
        return view;
    }

    @Override
    public void handleContactsDataChangedEvent(UsersDataChanged event) {
        if (!event.isError() && presenter != null) {
            presenter.loadLastContacts();
        }
    }
}
