package com.jalranex.droidtranslator.presentation.mvp.main;

import android.util.Log;

import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.events.messaging.UpdateMessagesCountOnUi;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.retrofit_helper.DrotrRestApiService;
import com.jalranex.droidtranslator.retrofit_helper.models.PushRegisterModel;
import com.jalranex.droidtranslator.util.AppPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The main screen's presenter. init() walks the start gates in order: start guide, privacy policy,
 * sign-in, profile. Each gate screen sets its flag in AppPreferences and returns to MainActivity,
 * which runs init() again.
 */
public class ChatPresenter extends BasePresenter2 {
    private static final String TAG = "MainPresenter";

    private final ChatView view;

    public ChatPresenter(ChatView view) {
        this.view = view;
    }

    public void init() {
        if (!AppPreferences.isStartGuideShown(getContext())) {
            view.showNoAccess();
            return;
        }
        if (!AppPreferences.isAgreementRead(getContext())) {
            view.showNoAccount();
            return;
        }
        // The sign-in over REST (LoginHelper) sets the current user; the logged-in flag follows
        // once the user has a profile.
        String login = UserRepository.INSTANCE.getCurrentUserId();
        if (!AppPreferences.isLoggedIn(getContext()) && login.isEmpty()) {
            view.showUnavailable();
            return;
        }
        if (UserRepository.INSTANCE.getCurrentUser() == null) {
            // Signed in, but the profile was never created.
            view.showChatId(login);
            return;
        }
        if (!AppPreferences.isLoggedIn(getContext())) {
            // The profile came with the sign-in (ConfirmationCodePresenter synced it).
            AppPreferences.setLoggedIn(getContext(), true);
            AppPreferences.setCurrentUser(getContext(), login);
        }
        view.onNetworkReady();
        view.onNetworkChecked();
    }

    /**
     * Registers the push token (provider "GCM") for the current user, the same request as
     * FirebaseInstanceIDService sends. The result is only logged.
     */
    public void translate(String provider, String regId) {
        PushRegisterModel request = new PushRegisterModel(provider, regId,
                AppPreferences.getCurrentUser(getContext()), String.valueOf(151));
        addDisposable(DrotrRestApiService.getDrotrRestService().sendPushRequest(request)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> Log.d(TAG, "push token registered: " + response.code()),
                        error -> Log.d(TAG, "push token not registered: " + error)));
    }

    public void registerBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    public void refreshCounter() {
        addDisposable(Observable.fromCallable(ChatRoomRepository.INSTANCE::getUnreadCount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::showUnreadCount, Throwable::printStackTrace));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUpdateMessagesCountOnUi(UpdateMessagesCountOnUi event) {
        view.showUnreadCount(event.getCount());
    }

    public void destroy() {
        unregisterBus();
        run();
    }
}
