/*
 * Drives a group room's profile screen. It loads the room from RoomManager on WorkExecutor, then
 * on the main thread shows its id, name, member count, the owner's entry and the member list, and
 * caches the ChatRoom in room. Invites, leaving, and avatar upload or deletion go through
 * RoomManager as asynchronous boolean results, and each subscription is handed to addDisposable.
 * An avatar is first copied into one cache file, which the upload later sends. start registers
 * with the default EventBus and run2 unregisters, so each start needs a later run2; in between,
 * RoomChanged and UsersDataChanged events trigger reloads.
 */
package com.jalranex.droidtranslator.presentation.mvp.profile.presenter;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.executors.WorkExecutor;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.chat_rooms.RoomChanged;
import com.jalranex.droidtranslator.model.events.contacts.ClearUserRequest;
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.presentation.mvp.profile.view.ProfileView;
import com.jalranex.droidtranslator.util.FileUtils;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.xmpp.RoomManager;
import com.jalranex.droidtranslator.xmpp.RoomManager_;
import com.jalranex.droidtranslator.xmpp.UsersManager;
import com.jalranex.droidtranslator.xmpp.UsersManager_;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomPresenter extends BasePresenter2 {

    private final ProfileView view;
    private final String roomId;
    /**
     * Set in loadRoom to true when the owner's entry is this user. If no member matches the owner
     * id, it keeps its earlier value, which is false at first.
     */
    private boolean isOwner;
    private String userLogin;
    private ChatRoom room;
    private UsersManager usersManager;
    private RoomManager roomManager;
    /**
     * One fixed cache file is reused for every avatar change, and each save overwrites it.
     */
    private File avatarFile;
    /**
     * Toggled by markAvatarChanged and discardAvatarChange and reset by a successful delete;
     * onAvatarClicked is the only reader.
     */
    private boolean avatarRemoved;
    /**
     * True from uploadAvatar until an upload succeeds, so uploadPendingAvatar can send the file
     * again after a failure.
     */
    private boolean avatarPending;

    public RoomPresenter(ProfileView view, String roomId, String userLogin) {
        this.view = view;
        this.roomId = roomId;
        this.userLogin = userLogin;
        usersManager = UsersManager_.getInstance_(DROTRApp.getAppContext());
        roomManager = RoomManager_.getInstance_(DROTRApp.getAppContext());
        avatarFile = new File(DROTRApp.getAppContext().getCacheDir(), "temp_group_avatar");
        avatarRemoved = false;
        avatarPending = false;

    }

    public void start() {
        // Returns at once and room stays null until the result arrives, so inviteUser, showUserIds
        // and showRoomEdit depend on this load having finished.
        loadRoom(roomId);
        view.showMessage(roomId);
        EventBus.getDefault().register(this);
    }

    private void loadRoom(String roomId) {
        addDisposable(Observable
                .fromCallable((Callable<ChatRoom>) () -> roomManager.getLocalChatRoomByPeerId(roomId, true))
                .subscribeOn(Schedulers.from(WorkExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chatRoom -> {
                    room = chatRoom;
                    view.showTitledMessage(chatRoom.getPeerId(), chatRoom.getName());
                    view.showCount(chatRoom.getUsersInRoom().size());
                    // The view gets its own list object, not the room's list.
                    ArrayList<User> usersList = new ArrayList<>(chatRoom.getUsersInRoom());
                    // Stops at the first member whose id equals the owner id. Example: with owner
                    // "a" and userLogin "a", isOwner becomes true and the owner's entry is shown
                    // with that flag.
                    for (User user : chatRoom.getUsersInRoom()) {
                        if (user.getUserId().equals(chatRoom.getOwner())) {
                            isOwner = user.getUserId().equals(userLogin);
                            view.showUserState(user, isOwner);
                            break;
                        }
                    }
                    view.showUsers(usersList, userLogin);
                }, Throwable::printStackTrace));
    }

    public void clearHistory() {
        EventBus.getDefault().post(new ClearUserRequest(userLogin, roomId));
    }

    public void inviteUser(String contactLogin) {
        User chatUser = usersManager.getLocalUser(contactLogin);
        // Membership is checked only when the contact is known locally; an unknown login skips the
        // check and goes straight to the server invite.
        if (chatUser != null) {
            // Already a member of the room
            for (int i = 0; i < room.getUsersInRoom().size(); i++) {
                if (room.getUsersInRoom().get(i).getUserId().equals(contactLogin)) {
                    // An existing member stops the invite, and the view receives that member's
                    // name through showError.
                    view.showError(chatUser.getName());
                    return;
                }
            }
        }
        addDisposable(roomManager.inviteNewUser(roomId, contactLogin)
                .subscribeOn(Schedulers.from(WorkExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result) {
                        // With a local User, the cached list and the count update in place;
                        // without one, the whole room is reloaded to pick up the new member.
                        if (chatUser != null) {
                            room.getUsersInRoom().add(chatUser);
                            view.showCount(room.getUsersInRoom().size());
                            view.showUser(chatUser);
                        } else {
                            loadRoom(roomId);
                        }
                    } else {
                        // A false result, like an error, only hides the loading indicator and
                        // leaves room unchanged.
                        view.hideLoading();
                    }
                }, error -> {
                    error.printStackTrace();
                    view.hideLoading();
                }));
    }

    public void showUserIds() {
        ArrayList<String> ids = new ArrayList<>();
        // Collects member ids in the order of room's list.
        for (int i = 0; i < room.getUsersInRoom().size(); i++) {
            ids.add(room.getUsersInRoom().get(i).getUserId());
        }
        view.showList(ids);
    }

    public void onAvatarClicked() {
        // Example: after markAvatarChanged the view gets showRetry; after discardAvatarChange or a
        // successful delete it gets showEmpty.
        if (avatarRemoved) {
            view.showRetry();
        } else {
            view.showEmpty();
        }
    }

    /**
     * Both streams are closed here whether or not the copy succeeds; view.saveFile runs only on
     * success.
     */
    public void saveAvatar(InputStream inputStream) {
        try {
            try (InputStream in = inputStream;
                 FileOutputStream out = new FileOutputStream(avatarFile)) {
                // Replaces the contents of avatarFile with the bytes of the stream.
                FileUtils.copyStream(in, out);
            }
            view.saveFile(avatarFile);
        } catch (Exception e) {
            // Failures, including failure to open the file, are only printed, and the caller gets
            // no signal.
            e.printStackTrace();
        }
    }

    public void uploadAvatar() {
        avatarPending = true;
        // The view shows the local file before the upload starts, without waiting for the server.
        view.showFile(avatarFile);
        uploadPendingAvatar();
    }

    private void doUploadAvatar() {
        addDisposable(roomManager.uploadRoomAvatar(roomId, avatarFile)
                .subscribeOn(Schedulers.from(WorkExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // On success the pending flag clears, the cached avatar for roomId is evicted
                    // so the new image gets fetched, and RoomChanged is posted with both boolean
                    // arguments true.
                    if (result) {
                        avatarPending = false;
                        view.showNothing();
                        ImageLoader.getInstance().evictAvatar(roomId);
                        EventBus.getDefault().post(new RoomChanged(roomId, true, true));
                    } else {
                        // A false result or an error leaves avatarPending true, so a later
                        // uploadPendingAvatar call retries with the same file.
                        view.hideKeyboard();
                    }
                }, error -> {
                    error.printStackTrace();
                    view.hideKeyboard();
                }));
    }

    private void doDeleteAvatar() {
        addDisposable(roomManager.deleteRoomAvatar(roomId)
                .subscribeOn(Schedulers.from(WorkExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result) {
                        // Success also clears avatarRemoved, then evicts the cached avatar and has
                        // the view show roomId again.
                        avatarRemoved = false;
                        view.showNothing();
                        ImageLoader.getInstance().evictAvatar(roomId);
                        view.showMessage(roomId);
                        EventBus.getDefault().post(new RoomChanged(roomId, true, true));
                    } else {
                        view.hideKeyboard();
                    }
                }, error -> {
                    error.printStackTrace();
                    view.hideKeyboard();
                }));
    }

    public void discardAvatarChange() {
        avatarRemoved = false;
    }

    public void markAvatarChanged() {
        avatarRemoved = true;
    }

    public void uploadPendingAvatar() {
        // Does nothing unless uploadAvatar set the flag and no upload has succeeded since then.
        if (avatarPending) {
            doUploadAvatar();
        }
    }

    public void showRoomEdit() {
        // The name comes from the cached ChatRoom, so room must already be loaded.
        view.showDialog(roomId, room.getName());
    }

    public void leave() {
        addDisposable(RoomManager_.getInstance_(DROTRApp.getAppContext())
                .leaveRoom(roomId, userLogin)
                .subscribeOn(Schedulers.from(WorkExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> view.clearView(), error -> {
                    error.printStackTrace();
                    view.hideKeyboard();
                }));
    }

    public void deleteAvatar() {
        doDeleteAvatar();
    }

    public void onUserSelected(User chatUser) {
        showUserDetails(chatUser);
    }

    private void showUserDetails(User user) {
        // A null user is ignored.
        if (user != null) {
            view.showStatus(user.getUserId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomChanged(RoomChanged event) {
        // Reacts only to events for this room that are not flagged as local changes; events with
        // that flag are skipped.
        if (roomId != null && roomId.equals(event.roomId) && !event.isLocalChanges) {
            // An avatar-only change evicts the cached image and redisplays it; any other change
            // reloads the whole room.
            if (event.isAvatarOnlyChanged) {
                ImageLoader.getInstance().evictAvatar(roomId);
                view.showMessage(event.roomId);
            } else {
                loadRoom(event.roomId);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleContactDataChangedEvent(UsersDataChanged usersDataChangedEvent) {
        // Events that arrive before the first load finishes are dropped.
        if (room == null){
            return;
        }
        List<String> chatUsers = new ArrayList<>(room.getUsersIds());
        // Reloads only when the changed contact is one of the room's member ids.
        if (chatUsers.contains(usersDataChangedEvent.getContactLogin())) {
            loadRoom(room.getPeerId());
        }
    }

    @Override
    public void run2() {
        // Undoes the register call in start before the base class's run2 runs.
        EventBus.getDefault().unregister(this);
        super.run2();
    }
}
