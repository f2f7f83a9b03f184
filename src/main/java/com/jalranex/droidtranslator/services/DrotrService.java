/*
 * Runs the app's background chat connection and turns EventBus requests into work for the users,
 * messages and calls managers. onCreate registers for phone call state and, on API 24 and up,
 * connectivity broadcasts, subscribes to the default EventBus, and builds four executors;
 * onDestroy undoes these steps and logs out while the user is still marked logged in. Every start
 * command and many handlers call relogin, which starts a LoginAccount only when preferences say
 * logged in and no live login exists. Account, contact, chat-message and voice work is queued per
 * kind on its own executor, so requests of one kind run in the order they were queued.
 */
package com.jalranex.droidtranslator.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.MainThreadScheduler;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.chat.LoginAccount;
import com.jalranex.droidtranslator.chat.LogoutAccount;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.executors.WorkExecutor;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.account.CreateAccount;
import com.jalranex.droidtranslator.model.events.account.OnCreateAccount;
import com.jalranex.droidtranslator.model.events.account.SetPrivacySettings;
import com.jalranex.droidtranslator.model.events.account.UpdateAccount;
import com.jalranex.droidtranslator.model.events.chat_rooms.AcceptChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.CreateChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.DestroyChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.LeaveChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.RejectChatRequest;
import com.jalranex.droidtranslator.model.events.contacts.AddUserRequest;
import com.jalranex.droidtranslator.model.events.contacts.BlockUserRequest;
import com.jalranex.droidtranslator.model.events.contacts.ClearUserRequest;
import com.jalranex.droidtranslator.model.events.contacts.DeleteUserRequest;
import com.jalranex.droidtranslator.model.events.contacts.SearchUsersRequest;
import com.jalranex.droidtranslator.model.events.contacts.UpdateUsersRequest;
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.model.events.drawer.AccountUpdated;
import com.jalranex.droidtranslator.model.events.internal.Authenticated;
import com.jalranex.droidtranslator.model.events.internal.ConnectionClosedOnError;
import com.jalranex.droidtranslator.model.events.internal.TokenExpiredEvent;
import com.jalranex.droidtranslator.model.events.messaging.DownloadFileInfo;
import com.jalranex.droidtranslator.model.events.messaging.DownloadLinkPreviewInfo;
import com.jalranex.droidtranslator.model.events.messaging.SendChatMessageRequest;
import com.jalranex.droidtranslator.model.events.messaging.SendFileRequest;
import com.jalranex.droidtranslator.model.events.messaging.SendLocationRequest;
import com.jalranex.droidtranslator.model.events.messaging.SendStickerRequest;
import com.jalranex.droidtranslator.model.events.messaging.StartComposingRequest;
import com.jalranex.droidtranslator.model.events.messaging.UpdateChatMessageRequest;
import com.jalranex.droidtranslator.model.events.messaging.UpdateChatMessagesRequest;
import com.jalranex.droidtranslator.model.events.messaging.VoiceMessageTranslationRequest;
import com.jalranex.droidtranslator.model.events.videocall.AddRenderer;
import com.jalranex.droidtranslator.model.events.videocall.DisableSpeakerEvent;
import com.jalranex.droidtranslator.model.events.videocall.EndCallEvent;
import com.jalranex.droidtranslator.model.events.videocall.HideCallNotification;
import com.jalranex.droidtranslator.model.events.videocall.InitPeerConnection;
import com.jalranex.droidtranslator.model.events.videocall.ShowCallNotification;
import com.jalranex.droidtranslator.model.events.videocall.SwitchCallTranslation;
import com.jalranex.droidtranslator.model.events.videocall.SwitchCamera;
import com.jalranex.droidtranslator.model.events.videocall.SwitchMicroEvent;
import com.jalranex.droidtranslator.model.events.videocall.SwitchSpeaker;
import com.jalranex.droidtranslator.model.events.videocall.SwitchVideo;
import com.jalranex.droidtranslator.presentation.AppStateListener;
import com.jalranex.droidtranslator.presentation.ui.activities.AuthorizationActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.RegistrationActivity;
import com.jalranex.droidtranslator.receivers.NetworkChangedBroadcastReceiver;
import com.jalranex.droidtranslator.receivers.NetworkChangedBroadcastReceiver_;
import com.jalranex.droidtranslator.retrofit_helper.DrotrRestApiService;
import com.jalranex.droidtranslator.retrofit_helper.models.users.SharedUserRequest;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.NetworkUtils;
import com.jalranex.droidtranslator.util.executor.ExecutorFactory;
import com.jalranex.droidtranslator.xmpp.CallsManager;
import com.jalranex.droidtranslator.xmpp.CallsManager_;
import com.jalranex.droidtranslator.xmpp.ConnectionManager;
import com.jalranex.droidtranslator.xmpp.MessagesManager;
import com.jalranex.droidtranslator.xmpp.UsersManager;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import io.fabric.sdk.android.Fabric;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;

/**
 * Implements AppStateListener so the application can report foreground and background changes;
 * onCreate adds the service as a listener and onDestroy removes it.
 */
@SuppressLint("Registered")
public class DrotrService extends Service implements AppStateListener
{

    /**
     * Created in onCreate on the main looper; worker tasks post Toasts and presence sends through
     * it because Toasts must be shown from a looper thread.
     */
    private Handler mainHandler = null;
    /**
     * relogin replaces this only when it is null or disposed, so relogin never starts a second
     * login while one is still live.
     */
    private LoginAccount loginTask;
    /**
     * Holds the most recent logout; restartConnection disposes the previous one before it starts
     * another.
     */
    private LogoutAccount connectionWatcher;

    /**
     * The handlers below pass work straight to these managers; onBackground, onForeground,
     * onMessageDelivered, destroyUsersManager, handleAuthenticated and sendAvailablePresence check
     * for null first.
     */
    ConnectionManager connectionManager;

    UsersManager usersManager;

    MessagesManager messagesManager;

    CallsManager callsManager;
    /**
     * Each of these three queues handles one kind of request (contacts, account updates,
     * chat-message reloads); initExecutors builds them through ExecutorFactory and
     * shutdownExecutors stops them.
     */
    private ThreadPoolExecutor contactsExecutor;
    private ThreadPoolExecutor accountExecutor;
    private ThreadPoolExecutor chatMessagesExecutor;
    private NetworkChangedBroadcastReceiver networkReceiver;
    /**
     * This queue has one worker, so presence packets and voice translation tasks run in order; a
     * quick background then foreground sends unavailable before available.
     */
    private ExecutorService backgroundExecutor;

    /**
     * The null check sits inside the task, so it sees the manager as it is when the task runs, not
     * when the callback fires.
     */
    @Override
    public void onBackground() {
        backgroundExecutor.execute(() -> {
            if (messagesManager != null) {
                messagesManager.sendUnavailableStatePacket();
            }
        });
    }

    @Override
    public void onForeground() {
        backgroundExecutor.execute(() -> {
            if (messagesManager != null) {
                messagesManager.sendAvailableStatePacket();
            }
        });
    }

    /**
     * Only does something when the application object is a DROTRApp, and it adds this service as
     * the listener.
     */
    public void registerListener(AppStateListener appStateListener) {
        Application application = getApplication();
        if (application != null && application instanceof DROTRApp) {
            ((DROTRApp) application).addListener(this);
        }
    }

    /**
     * Removes the listener that is passed in; onDestroy passes this service.
     */
    public void unregisterListener(AppStateListener appStateListener) {
        Application application = getApplication();
        if (application != null && application instanceof DROTRApp) {
            ((DROTRApp) application).removeListener(appStateListener);
        }
    }

    /**
     * An empty Binder, so bound clients get a non-null IBinder but no methods to call.
     */
    private class LocalBinder extends Binder
    {

    }

    private final IBinder binder = new LocalBinder();

    /**
     * Every client that binds gets the same binder instance.
     */
    public IBinder onBind(Intent arg0)
    {
        return binder;
    }

    /**
     * relogin runs before the extras are read, so a login is already under way when a delivery
     * receipt or a sync request is handled; the intent is null when the system restarts the
     * service on its own.
     */
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        Log.e("DrotrService", "onStartCommand()");
        relogin();
        if (paramIntent != null)
        {
            handleIntentExtras(paramIntent);
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }

    /**
     * The two extras are checked separately, so one intent can trigger both a contact sync and a
     * delivery receipt.
     */
    private void handleIntentExtras(Intent paramIntent) {
        if (paramIntent.getExtras() != null) {
            // Only whether the key is present matters; its value is never read.
            if (paramIntent.hasExtra("KEY_IS_SYNC_NEADED")) {
                String currentUser = AppPreferences.getCurrentUser(this);
                // This service handles the posted request itself in handleUpdateContactsRequest,
                // which queues it on the contacts executor.
                EventBus.getDefault().post(new UpdateUsersRequest(currentUser));
            }
            // A receipt needs both ids; with only one of them it is skipped.
            if (paramIntent.hasExtra("peer_id") && paramIntent.hasExtra("packet_id")) {
                onMessageDelivered(paramIntent.getStringExtra("peer_id"), paramIntent.getStringExtra("packet_id"));
            }
        }
    }

    /**
     * The active call is force-closed before anything else, because the task that showed it is
     * gone.
     */
    public void onTaskRemoved(Intent paramIntent)
    {
        Log.e("XMPPClientService", "log removed task");
        callsManager.forceCloseCall(this);
        // On API 19 the service is not restarted after the task is removed, so schedule a restart
        if (Build.VERSION.SDK_INT == 19)
        {
            Intent localIntent = new Intent(this, getClass());
            AlarmManager localAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            // FLAG_ONE_SHOT with request code 1 makes this a single restart of the same service
            // class.
            PendingIntent localPendingIntent = PendingIntent.getService(this, 1, localIntent, PendingIntent.FLAG_ONE_SHOT);
            if (localAlarmManager != null)
            {
                // The restart is 3000 ms after now; for example, removal at time T fires the alarm
                // at T + 3000. RTC does not wake a sleeping device, so the restart can come later.
                long l = 3000L + System.currentTimeMillis();
                localAlarmManager.setExact(AlarmManager.RTC, l, localPendingIntent);
            }
        }
        super.onTaskRemoved(paramIntent);
    }

    /**
     * Must run before shutdownExecutors, which calls shutdown on all four executors without
     * checking for null.
     */
    private void initExecutors() {
        contactsExecutor = ExecutorFactory.createSingleThreadExecutor();
        accountExecutor = ExecutorFactory.createSingleThreadExecutor();
        chatMessagesExecutor = ExecutorFactory.createSingleThreadExecutor();
        backgroundExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Phone and network listeners are registered first; EventBus registration comes before the
     * handler and executors exist, and the app listener is added last, once super.onCreate has
     * run.
     */
    public void onCreate()
    {
        Log.d("XMPPClientService", "onCreate: ");
        registerPhoneAndNetworkListeners();
        Fabric.with(this, new Crashlytics());
        EventBus.getDefault().register(this);
        mainHandler = new Handler(Looper.getMainLooper());
        initExecutors();
        super.onCreate();
        registerListener(this);
    }

    /**
     * The phone listener gets call state changes only; see phoneStateListener for how they reach
     * the calls manager.
     */
    private void registerPhoneAndNetworkListeners() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // Manifest-declared connectivity receivers are not delivered from API 24 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // The underscore subclass is the one registered, and
            // unregisterPhoneAndNetworkListeners needs this field to remove it.
            networkReceiver = new NetworkChangedBroadcastReceiver_();
            registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * Passing 0 (LISTEN_NONE) stops call state updates for this listener.
     */
    private void unregisterPhoneAndNetworkListeners() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, 0);
        }
        // Uses the same API check as registration, so unregisterReceiver only runs for a receiver
        // that was registered.
        if (networkReceiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unregisterReceiver(networkReceiver);
        }
    }

    /**
     * shutdown lets tasks already queued finish but accepts no new ones.
     */
    private void shutdownExecutors() {
        contactsExecutor.shutdown();
        accountExecutor.shutdown();
        chatMessagesExecutor.shutdown();
        backgroundExecutor.shutdown();
    }

    private void destroyUsersManager() {
        if (usersManager != null) {
            usersManager.onDestroy();
        }
    }

    /**
     * The login is disposed and the listeners and EventBus subscription are removed before logging
     * out, so no new request can start work during teardown.
     */
    public void onDestroy()
    {
        Log.e("DrotrService", "log onDestroy()");
        if(loginTask != null) {
            loginTask.dispose();
        }
        unregisterPhoneAndNetworkListeners();
        EventBus.getDefault().unregister(this);
        // restartConnection(false) logs out without logging back in; the logged-in preference
        // stays set, so the next onStartCommand logs in again through relogin.
        if (AppPreferences.isLoggedIn(this)) {
            restartConnection(false);
        }
        shutdownExecutors();
        destroyUsersManager();
        unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Synchronized because it is called from the main thread, EventBus background and async
     * threads and every executor; without the lock two callers could both see no live task and
     * start two logins.
     */
    private synchronized void relogin()
    {
        boolean isLoggedIn = AppPreferences.isLoggedIn(this);
        String currentUser = AppPreferences.getCurrentUser(this);

        Log.e("void relogin", "loggedIn: " + isLoggedIn +
                " currentLogin: " + currentUser);
        // Logged in with a live task: nothing happens. Logged in with a disposed or missing task:
        // a new login starts. Not logged in: nothing happens.
        if (isLoggedIn && (loginTask == null || loginTask.isDisposed())) {
            loginTask = new LoginAccount(currentUser,  false,
                    false, connectionManager, WorkExecutor.INSTANCE, new MainThreadScheduler());
            loginTask.subscribe();
        }
    }

    /**
     * When the flag is true, relogin runs after the logout succeeds; errors are only printed. Both
     * callers in this class pass false.
     */
    private void restartConnection(boolean needRestartXMPPConnection) {
        if (connectionWatcher != null) {
            connectionWatcher.dispose();
        }
        connectionWatcher = new LogoutAccount(connectionManager, WorkExecutor.INSTANCE, new MainThreadScheduler());
        connectionWatcher.subscribe(result -> {
            if(needRestartXMPPConnection) {
                relogin();
            }
        }, Throwable::printStackTrace);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleConnectionError(ConnectionClosedOnError paramEvent)
    {
        AppPreferences.isLoggedIn(this);
    }

    /**
     * Runs on an EventBus async thread, so resending failed messages and re-downloading failed
     * files for the current user does not hold up the thread that posted the event.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleAuthenticated(Authenticated event) {
        if (connectionManager != null) {
            messagesManager.resendFailedMessages(AppPreferences.getCurrentUser(DROTRApp.getAppContext()));
            messagesManager.redownloadFailedFiles();
        }
    }

    /**
     * Subscribed as ASYNC because the profile and avatar uploads below are blocking network calls
     * that return retrofit Responses.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleCreateAccountIntent(CreateAccount paramCreateAccount) {
        User account = paramCreateAccount.getAccount();
        Log.d("XMPPClientService", "handleCreateAccountIntent account = " + account.getName());
        try {
            AppPreferences.getAccessToken(this);
            // The avatar timestamp is set before the profile upload, so the uploaded profile
            // already carries the new time.
            if (paramCreateAccount.getPhotoFile() != null) {
                long millies = Calendar.getInstance().getTimeInMillis();
                account.setAvatarLastUpdatedTime(millies);
            }
            retrofit2.Response serverUpdateResponse = UserRepository.INSTANCE.uploadUserProfile(account);
            retrofit2.Response<ResponseBody> serverUploadResponse = null;
            // The avatar is uploaded even when the profile upload fails or returns null.
            if (paramCreateAccount.getPhotoFile() != null) {
                serverUploadResponse = DrotrRestApiService.uploadAvatar(paramCreateAccount.getPhotoFile());
            }
            // A null profile response posts nothing. A response that is not successful posts an
            // error with its error-body text. Otherwise the user is marked logged in and saved,
            // and a success event is posted.
            if ((serverUpdateResponse == null) || (!serverUpdateResponse.isSuccessful()))
            {
                if (serverUpdateResponse != null) {
                    // The text sent is the HTTP status message of the raw OkHttp response.
                    EventBus.getDefault().post(new OnCreateAccount(true, serverUpdateResponse.raw().message()));
                }
            } else {
                AppPreferences.setLoggedIn(this, true);
                AppPreferences.setCurrentUser(this, account.getUserId());
                UserRepository.INSTANCE.saveCurrentUser(account);
                EventBus.getDefault().post(new OnCreateAccount(false, null));
            }
            // Avatar failures are reported on their own, so one request can post two events: with
            // a good profile and a failed avatar, a success event comes first and then an error.
            if (paramCreateAccount.getPhotoFile() != null && serverUploadResponse != null && !serverUploadResponse.isSuccessful()) {
                EventBus.getDefault().post(new OnCreateAccount(true, serverUploadResponse.raw().message()));
            }
        }
        catch (Exception e) {
            // Any exception from the uploads or preferences ends here; the error text is the
            // exception message when a network is available, and a fixed message otherwise.
            Log.d(RegistrationActivity.TAG, "handleCreateAccountIntentError", e);
            String errorMessage = NetworkUtils.isNetworkAvailable() ?
                    e.getMessage() : "Network not available";

            EventBus.getDefault().post(new OnCreateAccount(true, errorMessage));
            e.printStackTrace();
        }
    }

    /**
     * Received on the main thread and queued on accountExecutor, so the network work runs off the
     * main thread and updates run one at a time in order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUpdateAccountIntent(final UpdateAccount paramUpdateAccount)
    {
        accountExecutor.execute(createUpdateAccountTask(paramUpdateAccount));
    }

    /**
     * Follows the account-creation path, but results are shown as Toasts through mainHandler and
     * an AccountUpdated event instead of OnCreateAccount.
     */
    private Runnable createUpdateAccountTask(UpdateAccount paramUpdateAccount) {
        return () -> {
            Log.d("search_frag", "handleUpdateAccountIntent");
            User account = paramUpdateAccount.getAccount();
            try {
                // relogin comes first so that a connection is being set up for the presence sent
                // after a successful save.
                relogin();

                if (paramUpdateAccount.getPhotoFile() != null) {
                    long millies = Calendar.getInstance().getTimeInMillis();
                    account.setAvatarLastUpdatedTime(millies);
                }

                retrofit2.Response serverUpdateResponse = UserRepository.INSTANCE.uploadUserProfile(account);
                retrofit2.Response<ResponseBody> serverUploadResponse = null;
                // As in account creation, the avatar upload does not depend on the profile upload
                // succeeding.
                if (paramUpdateAccount.getPhotoFile() != null) {
                    serverUploadResponse = DrotrRestApiService.uploadAvatar(paramUpdateAccount.getPhotoFile());
                }

                if ((serverUpdateResponse == null) || (!serverUpdateResponse.isSuccessful()))
                {
                    if (serverUpdateResponse != null) {
                        mainHandler.post(() -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + " "
                                + serverUpdateResponse.raw().message(), Toast.LENGTH_LONG).show());
                    }
                } else {
                    Log.d("search_frag", "before add account");
                    // The account is saved locally only when the server accepted the profile.
                    UserRepository.INSTANCE.saveCurrentUser(account);
                    mainHandler.post(() -> {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_updated), Toast.LENGTH_LONG).show();
                        if (paramUpdateAccount.getPhotoFile() != null) {
                            // The cached avatar is evicted only when a new photo was uploaded, so
                            // the next load fetches the new picture.
                            ImageLoader.getInstance().evictAvatar(account.getUserId());
                        }
                        sendAvailablePresence();
                    });
                    // Posted from the executor thread right after the Toast is queued, not from
                    // the main thread.
                    EventBus.getDefault().post(new AccountUpdated());
                }
                if (paramUpdateAccount.getPhotoFile() != null && serverUploadResponse != null && !serverUploadResponse.isSuccessful()) {
                    // Copied into a new local because serverUploadResponse is assigned twice, so
                    // the lambda cannot capture it directly.
                    retrofit2.Response finalServerUploadResponse = serverUploadResponse;
                    mainHandler.post(() -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + " "
                            + finalServerUploadResponse.raw().message(), Toast.LENGTH_LONG).show());
                }
            }
            catch (Exception localException) {
                Log.e("search_frag", "handle update error : ", localException);
                // Chooses between the exception message and a string resource, depending on
                // whether a network is available.
                String errorMessage = NetworkUtils.isNetworkAvailable() ?
                        localException.getMessage() : getResources().getString(R.string.error_no_network_message);

                mainHandler.post(() -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + " "
                        + errorMessage, Toast.LENGTH_LONG).show());
                localException.printStackTrace();
            }
        };
    }

    /**
     * Does nothing when there is no manager or connection; a send that fails because the
     * connection dropped or the thread was interrupted is only printed.
     */
    private void sendAvailablePresence() {
        if (connectionManager != null && connectionManager.getConnection() != null) {
            Presence localPresence = new Presence(Presence.Type.available);
            // The sender is set to the connection's own user.
            localPresence.setFrom(connectionManager.getConnection().getUser());
            try {
                connectionManager.getConnection().sendStanza(localPresence);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The two ids come from the peer_id and packet_id intent extras in handleIntentExtras.
     */
    private void onMessageDelivered(String paramString1, String paramString2) {
        if (messagesManager != null) {
            Log.e("DrotrService", "notifyMessageDelivered");
            messagesManager.notifyMessageDelivered(paramString1, paramString2);
        }
    }

    /**
     * BACKGROUND handlers run on EventBus's single background thread when posted from the main
     * thread, or on the posting thread otherwise; ASYNC handlers always get a pool thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleLeaveChatIntent(LeaveChatRequest leaveChatRequest) {
        callsManager.handleLeaveFromCall(leaveChatRequest);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleDestroyChatIntent(DestroyChatRequest destroyChatRequest) {
        callsManager.handleDestroyChatIntent(destroyChatRequest);
    }

    /**
     * relogin runs before the chat is created, so a login is under way if the user had no live
     * connection.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleCreateChatIntent(CreateChatRequest createChatRequest) {
        relogin();
        callsManager.handleCreateChatIntent(createChatRequest);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleRejectChatIntent(RejectChatRequest rejectChatRequest) {
        callsManager.handleRejectCall(rejectChatRequest);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleAcceptChatIntent(AcceptChatRequest acceptChatRequest) {
        callsManager.handleAcceptChatIntent(acceptChatRequest);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleSwitchSpeaker(SwitchSpeaker switchSpeaker) {
        callsManager.handleSwitchSpeaker();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleSwitchVideo(SwitchVideo switchVideo) {
        callsManager.handleSwitchVideo(switchVideo);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleSwitchCamera(SwitchCamera switchCamera) {
        callsManager.handleSwitchCamera();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleEndCall(EndCallEvent endCallEvent) {
        callsManager.handleEndCall();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleSwitchMicro(SwitchMicroEvent event) {
        callsManager.handleSwitchMicro(event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleAddRenderer(AddRenderer paramAddRenderer) {
        callsManager.handleAddRenderer(paramAddRenderer);
    }

    /**
     * EventBus picks a subscriber by its event parameter type, so the three handleAcceptChatIntent
     * overloads receive separate events.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleAcceptChatIntent(InitPeerConnection paramAcceptChat) {
        callsManager.handleAcceptChatIntent(paramAcceptChat);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleAcceptChatIntent(SwitchCallTranslation ev) {
        // Only the enabled flag from the event is passed on.
        callsManager.handleSwitchTranslation(ev.isEnabled());
    }

    /**
     * Any failure is printed and relogin is tried; the file is not resent here.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleSendFileIntent(SendFileRequest paramSendFileEvent) {
        try {
            messagesManager.sendFile(AppPreferences.getCurrentUser(this),
                    paramSendFileEvent.getReceiver(),
                    paramSendFileEvent.getFilePath(),
                    paramSendFileEvent.getType());
        } catch (Exception e) {
            e.printStackTrace();
            relogin();
        }
    }

    /**
     * All sticker fields are passed straight through with the current user as sender; failures are
     * handled as for files.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleSendStickerRequest(SendStickerRequest paramSendStickerEvent) {
        try {
            messagesManager.sendSticker(AppPreferences.getCurrentUser(this),
                    paramSendStickerEvent.getReceiver(), paramSendStickerEvent.getType(),
                    paramSendStickerEvent.getAuthor(), paramSendStickerEvent.getBoxName(),
                    paramSendStickerEvent.getId(), paramSendStickerEvent.isFree(),
                    paramSendStickerEvent.getPrice());
        } catch (Exception e) {
            e.printStackTrace();
            relogin();
        }
    }

    /**
     * Received on the main thread and queued on backgroundExecutor, behind any pending presence
     * packets.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleVoiceMessageTranslationRequest(VoiceMessageTranslationRequest request) {
        backgroundExecutor.execute(createVoiceTranslationTask(request));
    }

    private Runnable createVoiceTranslationTask(VoiceMessageTranslationRequest request) {
        return () -> {
            // relogin runs before the translation request is handed to the messages manager.
            relogin();
            messagesManager.handleVoiceMessageTranslationRequest(request);
        };
    }

    /**
     * The sender is the stored current user; a failure prints the error and calls relogin.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleSendLocationIntent(SendLocationRequest paramSendLocationEvent) {
        try {
            messagesManager.sendLocation(AppPreferences.getCurrentUser(this),
                    paramSendLocationEvent.getContactLogin(),
                    paramSendLocationEvent.getAddress(),
                    paramSendLocationEvent.getLatitude(),
                    paramSendLocationEvent.getLongitude());
        } catch (Exception localXMPPException) {
            localXMPPException.printStackTrace();
            relogin();
        }
    }

    /**
     * Same failure handling as the other send handlers: print, then relogin.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleSendChatMessageIntent(SendChatMessageRequest paramSendChatMessageEvent) {
        try {
            messagesManager.sendChatMessage(AppPreferences.getCurrentUser(this),
                    paramSendChatMessageEvent.getContactLogin(),
                    paramSendChatMessageEvent.getText());
        } catch (Exception localXMPPException) {
            localXMPPException.printStackTrace();
            relogin();
        }
    }

    /**
     * Errors from stopping the synthesizer are printed and not passed on.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleDisableSynthesizer(DisableSpeakerEvent paramEvent) {
        try {
            callsManager.stopSynthesizer();
        } catch (Exception localXMPPException) {
            localXMPPException.printStackTrace();
        }
    }

    /**
     * Unlike the send handlers, a failure here does not call relogin.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleStartComposingIntent(StartComposingRequest paramStartComposingEvent) {
        try {
            messagesManager.startComposeReply(paramStartComposingEvent.getContactLogin());
        } catch (Exception localXMPPException) {
            localXMPPException.printStackTrace();
        }
    }

    /**
     * Runs on an async thread; the last two arguments are fixed values passed on unchanged.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleDownloadFile(DownloadFileInfo paramDownloadFileEvent) {
        messagesManager.downloadFile(paramDownloadFileEvent.getPeerId(),
                paramDownloadFileEvent.getPacketId(),
                paramDownloadFileEvent.getFilePath(), paramDownloadFileEvent.getFileSize(), 4, 5);
    }

    /**
     * Dispatched on the main thread, unlike the file download above.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDownloadLinkPreview(DownloadLinkPreviewInfo paramDownloadLinkPreviewEvent) {
        messagesManager.downloadLinkPreview(paramDownloadLinkPreviewEvent.getPacketId(),
                paramDownloadLinkPreviewEvent.getLink(),
                paramDownloadLinkPreviewEvent.getAutoreplyEndTime());
    }

    /**
     * Queued on chatMessagesExecutor rather than run inline, so a slow reload does not hold the
     * shared EventBus background thread, and reloads run in order.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleUpdateChatMessagesIntent(final UpdateChatMessagesRequest paramUpdateChatMessagesRequest) {
        chatMessagesExecutor.execute(createUpdateChatMessagesTask(paramUpdateChatMessagesRequest));
    }

    private Runnable createUpdateChatMessagesTask(final UpdateChatMessagesRequest paramUpdateChatMessagesRequest) {
        return () -> {
            relogin();
            messagesManager.updateChatMessagesIntent(paramUpdateChatMessagesRequest.getLogin(),
                    paramUpdateChatMessagesRequest.getContactLogin());
        };
    }

    /**
     * Runs directly on the EventBus background thread, after relogin.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleUpdateChatMessageAction(final UpdateChatMessageRequest paramUpdateChatMessageRequest) {
        relogin();
        messagesManager.updateChatMessageIntent(paramUpdateChatMessageRequest.getContactLogin(),
                paramUpdateChatMessageRequest.getMessageId());
    }

    /**
     * The contact sync posted from handleIntentExtras also ends up on this queue.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUpdateContactsRequest(final UpdateUsersRequest paramRequest) {
        Log.e("DrotrService", "UpdateUsersRequest event");
        contactsExecutor.execute(createUpdateContactsTask(paramRequest));
    }

    private Runnable createUpdateContactsTask(final UpdateUsersRequest paramRequest) {
        return () -> {
            relogin();
            usersManager.handleUpdateUsersRequest(paramRequest);
        };
    }

    /**
     * Only calls relogin; the request's fields are not read here.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleSearchContactsIntent(SearchUsersRequest paramSearchContactsRequest) {
        relogin();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleAddContactIntent(AddUserRequest event) {
        usersManager.handleAddUserIntent(event);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleBlockContactIntent(BlockUserRequest event) {
        usersManager.handleBlockUserIntent(event);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleClearContactIntent(ClearUserRequest event) {
        usersManager.handleClearUserIntent(event);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleDeleteContactIntent(DeleteUserRequest event) {
        // relogin comes before the delete, as it does for sync but not for add, block or clear.
        relogin();
        usersManager.handleDeleteUserIntent(event);
    }

    /**
     * startForeground shows the call notification and makes this a foreground service.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleShowInChatNotification(ShowCallNotification notification) {
        startForeground(notification.getNotificationId(), notification.getNotification());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleHideInChatNotification(HideCallNotification paramEvent) {
        // Passing true removes the notification along with the foreground state.
        stopForeground(true);
    }

    /**
     * Enables or disables the action first, then, for the three named actions, updates the privacy
     * flags; for example "make-calls" calls updateUserPrivacySettings(jid, true, true, false).
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setPrivacySettingsIntent(SetPrivacySettings event) {
        String jid = event.getJid();
        String action = event.getAction();
        boolean disabled = event.isDisabled();
        try {
            if (disabled) {
                usersManager.disableAction(jid, action);
            } else {
                usersManager.enableAction(jid, action);
            }
            // Any other action only gets enabled or disabled, but UsersDataChanged is still posted
            // for that jid.
            if ("show-notifications".equals(action)) {
                usersManager.updateUserPrivacySettings(jid, true, false, false);
            }
            if ("make-calls".equals(action)) {
                usersManager.updateUserPrivacySettings(jid, true, true, false);
            }
            if ("send-files".equals(action)) {
                usersManager.updateUserPrivacySettings(jid, true, false, true);
            }
            Log.e("DrotrService", "send contacts data changed: 670");
            EventBus.getDefault().post(new UsersDataChanged(false, null, jid, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A SharedUserRequest is sent as a contact message from the current user; failures print and
     * relogin.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleSendContactMessageIntent(SharedUserRequest paramSendContactRequest) {
        try {
            messagesManager.sendContactMessage(AppPreferences.getCurrentUser(this), paramSendContactRequest);
        } catch (Exception localXMPPException) {
            localXMPPException.printStackTrace();
            relogin();
        }
    }

    // Tells the calls manager about GSM calls so it can react to them
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Starts at 0, the value of CALL_STATE_IDLE, so an idle report while no call is active is
        // dropped and does not end a call.
        int lastState = 0;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Repeated reports of the same state are ignored, so each change reaches the calls
            // manager once.
            if (lastState == state) {
                return;
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING: {
                    CallsManager_.getInstance_(DrotrService.this)
                            .onReceiveGcmCall();
                    break;
                }

                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    // IDLE to OFFHOOK (an outgoing call) is reported here; RINGING to OFFHOOK is
                    // not, because ringing already reported it.
                    if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                        CallsManager_.getInstance_(DrotrService.this)
                                .onReceiveGcmCall();
                    }
                    break;
                }
                // Any change back to idle, from ringing or off hook, tells the calls manager the
                // phone call ended.
                case TelephonyManager.CALL_STATE_IDLE: {
                    CallsManager_.getInstance_(DrotrService.this)
                            .onGcmCallEnded();
                    break;
                }
            }

            // Updated only when the state changes, because of the early return above.
            lastState = state;
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleTokenExpiredEvent(TokenExpiredEvent event) {
        // Clearing the flag after the logout means a repeated expiry event does nothing.
        if (AppPreferences.isLoggedIn(this)) {
            restartConnection(false);
            AppPreferences.setLoggedIn(DROTRApp.getAppContext(), false);
            Intent i = new Intent(this, AuthorizationActivity.class);
            // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK
            // replaces whatever was in the task with the login screen.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    /**
     * Calls startService only below API 26; on API 26 and above this method starts nothing.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        }
    }

}
