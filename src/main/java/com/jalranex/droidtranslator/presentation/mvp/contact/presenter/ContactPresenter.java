/*
 * Presenter for a contact card. It loads a user record off the main thread and fills the
 * ContactView with the name, country, upper-cased locale, an online flag and the User itself, then
 * forwards block, chat and call actions. The loaded User is kept in contact, and the call methods
 * pass that field to the view, so before the first load completes they pass null. subscribe and
 * unsubscribe register and unregister with the default EventBus for gift-link responses and
 * user-data changes, so callers must pair them. Block and unblock go out as BlockUserRequest
 * events, not direct calls.
 */
package com.jalranex.droidtranslator.presentation.mvp.contact.presenter;

import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.executors.DbExecutor;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.contacts.BlockUserRequest;
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.model.events.other.YouGiverLinkResponse;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.presentation.mvp.contact.view.ContactView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactPresenter extends BasePresenter2 {

    private final ContactView view;
    private final String contactLogin;
    private final String currentLogin;
    private User contact;

    public ContactPresenter(ContactView view, String contactLogin, String currentLogin) {
        this.contactLogin = contactLogin;
        this.currentLogin = currentLogin;
        this.view = view;
    }

    public void checkSelf() {
        // The load is asynchronous, so the two view calls below run before the contact details
        // arrive.
        loadContact();
        // Both logins are the same: the user is looking at their own card
        if (contactLogin.equals(currentLogin)) {
            view.showBlocked();
            view.showChatScreen();
        }
    }

    public void subscribe() {
        EventBus.getDefault().register(this);
    }

    public void unsubscribe() {
        EventBus.getDefault().unregister(this);
    }

    public void blockUser() {
        // The boolean is true here; unblockUser posts the same event with false.
        EventBus.getDefault().post(new BlockUserRequest(contactLogin, currentLogin, true));
    }

    public void unblockUser() {
        EventBus.getDefault().post(new BlockUserRequest(contactLogin, currentLogin, false));
    }

    public void openChat() {
        view.showLocale(currentLogin, contactLogin);

    }

    public void startVoiceCall() {
        view.showContactWith("voice-webrtc", contact);
    }

    public void startVideoCall() {
        view.showContactWith("video-webrtc", contact);
    }

    private void loadContact() {
        // Reads the user for currentLogin on DbExecutor, updates the view on the Android main
        // thread, and hands the subscription to addDisposable. Errors are only printed, which
        // leaves the view as it was.
        addDisposable(Observable
                .fromCallable((Callable<User>) () -> UserRepository.INSTANCE.getUserById(currentLogin))
                .subscribeOn(Schedulers.from(DbExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contact -> {
                    this.contact = contact;
                    // The literal comes first, so a null status yields false instead of throwing;
                    // only the exact string "online" counts as online.
                    view.showContactDetails(contact.getName(), contact.getCountry(), contact.getLocale().toUpperCase(), "online".equals(contact.getStatus()));
                    view.showContactName(contact.getUserId());
                    view.showContact(contact);
                }, Throwable::printStackTrace));
    }

    @Subscribe
    public void giftLinkReceive(YouGiverLinkResponse event) {
        // This handler has no thread mode, so EventBus delivers it on the posting thread.
        if (view == null || event == null) {
            return;
        }
        view.setBlockingProgress(false);
        // Only the "no" scenario opens the URL; every other scenario just clears the blocking
        // progress.
        switch (event.getScenario()) {
            case "no":
                view.openGiftLink(event.getUrl());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleContactsDataChanged(UsersDataChanged event) {
        // Reloads only when the changed login equals currentLogin, the same login that loadContact
        // reads.
        if (event.getContactLogin().equals(currentLogin)) {
            loadContact();
        }
    }

}
