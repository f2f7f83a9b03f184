/*
 * Loads, filters and searches the user's contacts and passes each result list or error to a
 * ContactsSyncView. syncContacts and syncAllContacts share the syncing flag, so while either one
 * is running, a call to either is ignored; loadLastContacts and searchContacts do not check the
 * flag. Only searchContacts writes its results into UserRepository and ChatRoomRepository and
 * keeps the list, and removeContact edits that kept list. Each subscription goes through
 * addDisposable, and destroy clears the flag.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts.sync;

import android.content.ContentResolver;
import android.util.Log;

import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.mvp.DisposablePresenter;
import com.jalranex.droidtranslator.presentation.mvp.contacts.presenter.ContactsPresenter;
import com.jalranex.droidtranslator.presentation.mvp.contacts.syncview.ContactsSyncView;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;

public class ContactsSyncPresenter extends DisposablePresenter {
    private static final String TAG = "TAG_" + ContactsSyncPresenter.class.getSimpleName();

    private final ContactsSyncView view;
    /**
     * The presenter builds its own ContactsPresenter and uses it as the data source for every load
     * and search.
     */
    private final ContactsPresenter repository;
    /**
     * This is set before a sync subscribes and cleared only in the success handler, the error
     * handler or destroy.
     */
    private boolean syncing;
    /**
     * Only searchContacts assigns this field. It stays null until a search succeeds.
     */
    private List<User> contacts = null;

    public ContactsSyncPresenter(ContactsSyncView view) {
        this.view = view;
        this.repository = new ContactsPresenter();
    }

    public void syncContacts() {
        // A repeated tap while a sync is running is dropped rather than queued.
        if (syncing) return;

        syncing = true;
        // Each list the source emits is flattened to single users, and service contacts are
        // dropped. toList then gathers the rest into one list, which it emits only when the source
        // completes. For example, [A(service), B] followed by [C] gives [B, C]. The lambda
        // parameter hides the field, so this list is shown but not stored.
        addDisposable(repository.loadAllDrotrContacts()
                .flatMap((Function<List<User>, Observable<User>>) Observable::fromIterable)
                .filter((Predicate<User>) syncContact -> !syncContact.isServiceContact())
                .toList()
                .subscribe(contacts -> {
                            syncing = false;
                            view.showContacts(contacts);
                        }, throwable -> {
                            syncing = false;
                            view.showError(throwable);
                            Log.d("sync_contacts", "getLastDrotrContacts error : " + throwable.getMessage());
                        }
                ));
    }

    public void removeContact(User user){
        // Before any search has succeeded there is nothing to edit, so the call does nothing.
        // Otherwise, the first user equal to the argument is removed from the kept search list and
        // the list is shown again.
        if(contacts != null){
            contacts.remove(user);
            view.showContacts(contacts);
        }
    }

    /*
    *  Local contacts
    */

    public void syncAllContacts(ContentResolver contentResolver) {
        if (syncing) return;

        syncing = true;
        addDisposable(repository.loadMergedContacts(contentResolver)
                .flatMap((Function<List<User>, Observable<User>>) Observable::fromIterable)
                .filter((Predicate<User>) syncContact -> !syncContact.isServiceContact())
                .toList()
                .subscribe(contacts -> {
                            Log.d("sync_contacts", "getAllUsers call : " + contacts.size());
                            syncing = false;
                            view.showContacts(contacts);
                        }, throwable -> {
                            syncing = false;
                            view.showError(throwable);
                            Log.d("sync_contacts", "getAllUsers error : " + throwable.getMessage());
                        }
                ));
    }

    public void loadLastContacts(){
        addDisposable(repository.loadBlockedContacts()
                .subscribe(contacts -> {
                            view.showContacts(contacts);
                        }, throwable -> {
                            view.showError(throwable);
                            Log.d("sync_contacts", "getLastDrotrContacts error : " + throwable.getMessage());
                        }
                ));
    }

    public void searchContacts(String query) {
        addDisposable(repository.searchContacts(query)
                .map(contactsList -> {
                    // The repository is replaced, not merged. For example, three results, one of
                    // them with state 2, leave exactly those three users stored and add one
                    // ONE_TO_ONE room for that user's ID. An empty result empties the repository.
                    UserRepository.INSTANCE.clearUsers();
                    for (User user : contactsList) {
                        UserRepository.INSTANCE.saveUser(user);
                        if(user.getState() > 0){
                            ChatRoomRepository.INSTANCE.addRoom(
                                    new ChatRoom("ONE_TO_ONE"),
                                    user.getUserId());
                        }
                    }
                    return contactsList;
                })
                .subscribe(contactList -> {
                            contacts = contactList;
                            view.showContacts(contacts);
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            view.showError(throwable);
                            Log.d("sync_contacts", "getLastDrotrContacts error : " + throwable.getMessage());
                        }));
    }


    @Override
    public void destroy() {
        // Resetting the flag keeps the two sync guards from staying closed after teardown.
        syncing = false;
        super.destroy();
    }
}
