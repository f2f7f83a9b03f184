/*
 * Drives the contacts screen: it loads and sorts contacts for a ContactsScreen and handles the
 * invite and request actions. loadContacts reads contacts from a ContactsRepository, drops service
 * contacts, sorts the rest with nameComparator and puts three fixed items in front before handing
 * the list to the view. inviteUser and sendRequest check the network, show progress and pass a key
 * to the repository's saveValue. onResult takes a name and one of those same keys and picks which
 * view method shows it. The view and repository are set once, in the constructor.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts.contract;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.yougiver.YouGiverMainPresenteeItem;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.presentation.mvp.contacts.data.ContactsDataSource;
import com.jalranex.droidtranslator.presentation.mvp.contacts.data.ContactsRepository;
import com.jalranex.droidtranslator.presentation.mvp.contacts.screen.ContactsScreen;
import com.jalranex.droidtranslator.util.NetworkUtils;
import com.jalranex.droidtranslator.util.AppPreferences;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsPresenter extends BasePresenter2
        implements ContactsContract2 {

    private ContactsScreen view;
    private ContactsDataSource repository;

    /**
     * Builds its own ContactsRepository, so no other data source can be passed in here.
     */
    public ContactsPresenter(ContactsScreen v) {
        this.view = v;
        this.repository = new ContactsRepository();
    }

    /**
     * Sets up the toolbar and loading indicator, then subscribes to the repository's contacts. The
     * emitted list is split into single users, service contacts are filtered out, and the rest are
     * collected back into one list before the subscriber runs. The subscription is registered
     * through addDisposable.
     */
    @Override
    public void loadContacts() {

        if (view != null) {

            view.setBackIcon(R.drawable.ic_arrow_back_white_24dp);

            // Only a call made while the visited flag is still unset turns loading on and records
            // the visit; every later call turns loading off.
            if (!AppPreferences.isYougiverGistVisited(getContext())) {
                AppPreferences.setYougiverGistVisited(getContext(), true);
                view.setLoading(true);
            }
            else view.setLoading(false);
        }

        // emit the contacts one by one so service contacts can be dropped
        addDisposable(repository.getContacts()
                .flatMap((Function<List<User>, Observable<User>>) Observable::fromIterable)
                .filter((Predicate<User>) user -> !user.isServiceContact())
                .toList()
                .subscribe(list -> {

                    if (view != null) {

                        // The collected list is copied before sorting, so the list itself is not
                        // reordered.
                        List<User> newList = new ArrayList<>();
                        newList.addAll((List<User>) list);
                        // Collections.sort is stable, so users the comparator ranks equal keep the
                        // repository's order.
                        Collections.sort(newList, nameComparator);

                        // The first two items are built with identical arguments, and the header
                        // differs only in its two flags; none of the three carries a user.
                        YouGiverMainPresenteeItem givingItem =
                                new YouGiverMainPresenteeItem(true,
                                        false, null);
                        YouGiverMainPresenteeItem gettingItem =
                                new YouGiverMainPresenteeItem(true,
                                        false, null);
                        YouGiverMainPresenteeItem header =
                                new YouGiverMainPresenteeItem(false,
                                        true, null);

                        final List<YouGiverMainPresenteeItem> result
                                = new ArrayList<>();

                        result.add(givingItem);
                        result.add(gettingItem);
                        result.add(header);

                        // Contacts follow the three fixed items, so five contacts give the view
                        // eight items, and contact i sits at index i + 3.
                        for (int i = 0; i < newList.size(); i++)
                            result.add(new YouGiverMainPresenteeItem(false,
                                    false, newList.get(i)));

                        view.showItems(result);
                    }
                }, error -> {
                    // A failure anywhere in the read shows one contacts error, and showItems is
                    // not called.
                    if (view != null) view.showError(R.string.error_read_contact);
                }));
    }

    @Override
    public void goBack() {

        if (view != null)
            view.finishScreen();
    }

    @Override
    public void inviteUser(User user) {

        // A null user is ignored without any message.
        if (user == null) return;

        // Without a network the error is shown and the method returns before progress starts, so
        // there is no progress to hide.
        if (!NetworkUtils.isNetworkAvailable()) {
            view.showError(R.string.check_network_message); return;
        }

        if (view != null)
            view.showProgress(true);

        // onResult treats the key "no" like "3A" and sends the name to showName.
        repository.saveValue(user.getUserId(), "no");
    }

    @Override
    public void sendRequest(boolean create) {

        if (!NetworkUtils.isNetworkAvailable()) {
            view.showError(R.string.check_network_message); return;
        }

        if (view != null)
            view.showProgress(true);

        // create picks the key: false sends "3A" and true sends "3B". Unlike inviteUser, no user
        // id is passed.
        if (!create)
            repository.saveValue(null, "3A");
        else
            repository.saveValue(null, "3B");
    }

    @Override
    public void hideProgress() {

        // Clears the loading flag set by loadContacts. It does not touch the progress shown by
        // inviteUser and sendRequest, which onResult turns off.
        if (view != null)
            view.setLoading(false);
    }

    /**
     * Stops the progress, then chooses the display by key. key must be non-null, because a switch
     * on a null String throws NullPointerException. Any other key only stops the progress.
     */
    @Override
    public void onResult(String name, String key) {

        if (view == null) return;

        view.showProgress(false);

        switch (key) {

            case "no":
            case "3A":
                view.showName(name);
                break;

            case "3B":
                // Only a "3B" result also shows the user name stored in AppPreferences next to the
                // given name.
                view.showResult(name, AppPreferences
                        .getUserName(getContext()));
                break;
            default:
                break;
        }
    }

    // null users first, then users without a name, then by name ignoring case
    private static Comparator<User> nameComparator = (o1, o2) -> {
        if (o1 != null && o2 == null)
            return 1;
        else if (o1 == null && o2 != null)
            return -1;
        else if (o1 == null && o2 == null)
            return 0;
        else if (o2.getName().isEmpty() && o1.getName().isEmpty())
            return 0;
        else if (o2.getName().isEmpty() && !o1.getName().isEmpty())
            return 1;
        else if (!o2.getName().isEmpty() && o1.getName().isEmpty())
            return -1;
        // Names are trimmed and lower-cased first, so " Bob" and "alice" compare as "bob" against
        // "alice". That gives a positive result, which places alice first.
        return o1.getName().trim().toLowerCase()
                .compareTo(o2.getName().trim().toLowerCase());
    };
}
