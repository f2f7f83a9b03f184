/*
 * Shows the contact list through the base contacts fragment and keeps it current. It supplies an
 * adapter whose item clicks open a mini profile dialog. The presenter's contacts are synced on
 * resume and when a data change targets the contact list.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.presentation.ui.adapters.ContactsAdapter2;
import com.jalranex.droidtranslator.presentation.ui.dialogs.MiniProfileDialog;
import com.jalranex.droidtranslator.presentation.ui.fragments.contacts.BaseContactsFragment;

public class ContactsFragment extends BaseContactsFragment {
    @Override
    protected ContactsAdapter2 createAdapter() {
        ContactsAdapter2 adapter = new ContactsAdapter2();
        // Each clicked user is flagged with setDrotrContact(true) before the dialog is built, so
        // the dialog gets the already-flagged object. The dialog is shown with no tag.
        adapter.setClickListener(user -> {
            user.setDrotrContact(true);
            MiniProfileDialog.newInstance(user).show(getFragmentManager(), null);
        });
        return adapter;
    }


    @Override
    public void handleContactsDataChangedEvent(UsersDataChanged change) {
        super.handleContactsDataChangedEvent(change);
        // Only changes for the contacts list reach presenter.syncContacts(); others stop after the base
        // handling.
        if (change.isForContactsList()) {
            presenter.syncContacts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // presenter.syncContacts() also runs on every onResume(), after the base class.
        presenter.syncContacts();
    }
}
