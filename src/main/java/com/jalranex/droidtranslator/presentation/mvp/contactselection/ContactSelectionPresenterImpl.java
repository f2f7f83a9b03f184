/*
 * Builds selectable lists of a user's phone numbers and email addresses for a contact selection
 * screen. loadContacts fills both lists from the User object. When exactly one kind is present, it
 * asks ContactsSource for the other kind using the user id parsed as an integer, then shows both.
 * toggleItem flips one item's selection and redraws. The lists and the has-flags are presenter
 * state shared between these steps, so toggleItem is meant to follow a load that built the list it
 * touches.
 */
package com.jalranex.droidtranslator.presentation.mvp.contactselection;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.model.DataToSend;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.presentation.mvp.contacts2.ContactsRepository;
import com.jalranex.droidtranslator.presentation.mvp.contacts2.ContactsSource;
import com.jalranex.droidtranslator.presentation.mvp.contactselectionview.ContactSelectionView;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectionPresenterImpl extends BasePresenter2 implements
        ContactSelectionPresenter {

    /**
     * Null until some load finds at least one phone number.
     */
    private List<DataToSend> phoneItems;
    private List<DataToSend> emailItems;
    private ContactSelectionView view;
    private User user;
    private ContactsSource contactsLoader;
    /**
     * Whether any phone items were built; passed to the view together with the lists.
     */
    private boolean hasPhones;
    private boolean hasEmails;

    public ContactSelectionPresenterImpl(ContactSelectionView view, User user) {
        this.view = view;
        this.user = user;
        contactsLoader = new ContactsRepository();

    }


    @Override
    public void loadContacts() {
        // Without a view, a user and an app context nothing happens, not even the progress
        // indicator.
        if (view != null && user != null && DROTRApp.getAppContext() != null) {
            view.showProgress(true);
            // The flags reset on each load, but the lists are only replaced when items are found,
            // so a list from an earlier load stays if that kind is now empty.
            hasPhones = false;
            hasEmails = false;
            if (!user.getPhones().isEmpty()) {
                hasPhones = true;
                phoneItems = new ArrayList<>();
                for (int i = 0; i < user.getPhones().size(); i++) {
                    phoneItems.add(new DataToSend(user.getPhones().get(i).getPhone(), true));
                }
            }
            if (!user.getEmails().isEmpty()) {
                hasEmails = true;
                emailItems = new ArrayList<>();
                for (int i = 0; i < user.getEmails().size(); i++) {
                    emailItems.add(new DataToSend(user.getEmails().get(i).getEmail(), true));
                }
            }
            view.showTitle(user.getName());
            view.showSubtitle(user.getUserId());
            // With both or neither of phones and emails stored, items show at once and no device
            // lookup runs.
            if (hasPhones == hasEmails) {
                showItems();
            } else if (user.getEmails() == null || user.getEmails().isEmpty()) {
                // parseInt throws NumberFormatException for a non-numeric user id before any
                // lookup is subscribed.
                addDisposable(contactsLoader.getEmails(DROTRApp.getAppContext().getContentResolver(),
                        Integer.parseInt(user.getUserId()), null)
                        .subscribe(
                                list -> {
                                    // The fetched list is stored on the user even when null or
                                    // empty. showItems runs whatever the outcome, so progress
                                    // always stops.
                                    user.setEmails(list);
                                    if (list != null && !list.isEmpty()) {
                                        hasEmails = true;
                                        emailItems = new ArrayList<>();
                                        for (int i = 0; i < list.size(); i++) {
                                            emailItems.add(new DataToSend(list.get(i).getEmail(),
                                                    true));
                                        }
                                    }
                                    showItems();
                                },
                                error -> {
                                    // On error, progress still stops and the items built from the
                                    // user are shown.
                                    error.printStackTrace();
                                    showItems();
                                }
                        )
                );
            } else {
                // Mirrors the email branch: phones are fetched because only emails were stored.
                addDisposable(contactsLoader.getPhones(DROTRApp.getAppContext().getContentResolver(),
                        Integer.parseInt(user.getUserId()), null)
                        .subscribe(
                                list -> {
                                    user.setPhones(list);
                                    if (list != null && !list.isEmpty()) {
                                        hasPhones = true;
                                        phoneItems = new ArrayList<>();
                                        for (int i = 0; i < list.size(); i++) {
                                            phoneItems.add(new DataToSend(list.get(i).getPhone(),
                                                    true));
                                        }
                                    }
                                    showItems();
                                },
                                error -> {
                                    error.printStackTrace();
                                    showItems();
                                }
                        )
                );
            }
        }
    }

    /**
     * The lists go to the view twice, once on their own and once with the flags saying which kinds
     * exist.
     */
    private void showItems() {
        if (view != null) {
            view.showProgress(false);
            view.showItems(phoneItems, emailItems);
            view.showItemsWithFlags(phoneItems, emailItems, hasPhones, hasEmails);
        }
    }

    @Override
    public void toggleItem(int position, boolean phone) {
        if (phone) {
            // position indexes the list that phone selects; a position outside it throws
            // IndexOutOfBoundsException.
            phoneItems.get(position).setSelected(!phoneItems.get(position).isSelected());
        } else {
            emailItems.get(position).setSelected(!emailItems.get(position).isSelected());
        }
        if (view != null) {
            view.showItems(phoneItems, emailItems);
        }
    }
}
