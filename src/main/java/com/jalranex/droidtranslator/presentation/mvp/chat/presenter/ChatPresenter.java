/*
 * Runs one chat screen. It loads the room, the current user and the first page of messages through
 * the repository and binds them to the view. After that it reacts to EventBus events and turns
 * user actions into EventBus requests. start() must run first, because it begins the load and
 * registers on the bus; destroy() unregisters, clears peerId and shuts down the executor. peerId
 * is set only in bindRoom, and most handlers compare against it, so events that arrive before
 * binding are dropped. Text size, pending image ids, the unread count and the paging flags live
 * here and are pushed to the view as they change.
 */
package com.jalranex.droidtranslator.presentation.mvp.chat.presenter;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.PairListener;
import com.jalranex.droidtranslator.executors.WorkExecutor;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.AddContactItem;
import com.jalranex.droidtranslator.model.CallMessage;
import com.jalranex.droidtranslator.model.ChatMessagesModel;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.model.DataToSend;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.SendContactMessage;
import com.jalranex.droidtranslator.model.StickerModel;
import com.jalranex.droidtranslator.model.StubObject;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.chat_rooms.DraftChanged;
import com.jalranex.droidtranslator.model.events.chat_rooms.RoomChanged;
import com.jalranex.droidtranslator.model.events.contacts.AddUserRequest;
import com.jalranex.droidtranslator.model.events.contacts.UserStatusChanged;
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.model.events.group_chat.UserJoined;
import com.jalranex.droidtranslator.model.events.group_chat.UserRemoved;
import com.jalranex.droidtranslator.model.events.messaging.DeleteChatMessage;
import com.jalranex.droidtranslator.model.events.messaging.HistoryWasDeleted;
import com.jalranex.droidtranslator.model.events.messaging.LinkPreviewChanged;
import com.jalranex.droidtranslator.model.events.messaging.MessageStateChanged;
import com.jalranex.droidtranslator.model.events.messaging.MessageWasDeleted;
import com.jalranex.droidtranslator.model.events.messaging.MessageWasDisplayed;
import com.jalranex.droidtranslator.model.events.messaging.NewChatMessage;
import com.jalranex.droidtranslator.model.events.messaging.SendChatMessageRequest;
import com.jalranex.droidtranslator.model.events.messaging.SendFileRequest;
import com.jalranex.droidtranslator.model.events.messaging.SendLocationRequest;
import com.jalranex.droidtranslator.model.events.messaging.SendStickerRequest;
import com.jalranex.droidtranslator.model.events.messaging.StartComposingEvent;
import com.jalranex.droidtranslator.model.events.messaging.StartComposingRequest;
import com.jalranex.droidtranslator.model.events.messaging.UpdateCallState;
import com.jalranex.droidtranslator.model.events.messaging.UpdateChatMessagesRequest;
import com.jalranex.droidtranslator.model.events.messaging.UpdateMessageTranslatingText;
import com.jalranex.droidtranslator.model.events.messaging.VoiceMessageTranslationRequest;
import com.jalranex.droidtranslator.model.events.other.SwitchTranslation;
import com.jalranex.droidtranslator.model.events.other.YouGiverLinkResponse;
import com.jalranex.droidtranslator.model.events.videocall.HideCallNotification;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.presentation.mvp.chat.ChatHeader;
import com.jalranex.droidtranslator.presentation.mvp.chat.ChatPresenterApi;
import com.jalranex.droidtranslator.presentation.mvp.chat.view.ChatView;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.presentation.ui.adapters.ChatAdapter;
import com.jalranex.droidtranslator.presentation.ui.controls.ScaleGestureHandler;
import com.jalranex.droidtranslator.retrofit_helper.models.users.SharedUserRequest;
import com.jalranex.droidtranslator.session.AppSettings;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.FileUtils;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.VoiceRecordTouchListener;
import com.jalranex.droidtranslator.xmpp.CallsManager;
import com.jalranex.droidtranslator.xmpp.CallsManager_;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Presenter for one chat screen, either one-to-one or group. start() registers it on the EventBus
 * and destroy() unregisters it. Most handlers compare the event's peer id with peerId, so events
 * for other chats are ignored. The messages list is shared with the view and is changed both from
 * the main thread and from the single-thread executor.
 */
public class ChatPresenter extends BasePresenter2 implements PairListener, ChatAdapter.MessageBindListener,
        ScaleGestureHandler.ZoomListener, VoiceRecordTouchListener.RecordingCallback {

    /**
     * Log tag used by every Log.e call in this class.
     */
    private static final String TAG = "a";

    private User currentUser;
    private User peerUser;
    private ChatRoom room;
    private String peerId;
    private boolean isGroup;
    private int unreadCount;
    /**
     * -1 means no size has been loaded yet; applyTextSizeTo and applyTextSizeToAll leave messages
     * untouched while it stays -1.
     */
    private int textSize = -1;
    /**
     * Set by showMessages to the list the view also displays, so paging, state updates and
     * clearing here change what the view shows; it stays null until the first model with messages
     * arrives.
     */
    private List<AbstractMessage> messages;
    /**
     * Room members keyed by user id; built in bindRoom and later updated in place by
     * handleUserJoined and handleContactDataChangedEvent before each view.showUsers call.
     */
    private Map<String, User> peerUsers;

    /**
     * Paging flags for loadMoreMessages; the check and set of loadingMessages happen under lock so
     * only one page request is in flight.
     */
    private boolean hasMoreMessages = true;
    private boolean loadingMessages = false;
    private final Object lock = new Object();

    /**
     * Ids collected through onSuccess and removed by onError; sendMessage posts one
     * SendFileRequest per id and then empties the list.
     */
    private List<String> pendingImages = new ArrayList<>();

    private final ChatView view;
    private final ChatPresenterApi repository;
    private final ChatHeader chatHeader;
    private AppSettings settings;
    /**
     * A single thread, so message-state updates are applied one at a time in the order they were
     * posted. It is shut down in destroy().
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Updated on every StartComposingEvent and passed, with the 3000 ms timeout, to
     * view.showFileProgress.
     */
    private long lastComposingTime = 0;
    private final long composingTimeoutMs = 3000;

    /**
     * The first resume does not post UpdateChatMessagesRequest, because the loading path already
     * posts one through requestMessagesUpdate; every later resume does.
     */
    private boolean firstResume = true;
    /**
     * Gates markDisplayed and onBind, so messages that arrive while the screen is paused are not
     * reported as displayed.
     */
    private boolean isVisible;

    public ChatPresenter(ChatView view, ChatHeader header) {
        this.view = view;
        // The repository is a different class with the same simple name in the chat package, so it
        // is written with its full name to avoid clashing with this class.
        repository = new com.jalranex.droidtranslator.presentation.mvp.chat.ChatPresenter();
        chatHeader = header;
        settings = AppSettings.getInstance();
        isVisible = false;
    }

    /**
     * Loading starts before registration, but handlers stay inert until bindRoom sets peerId and
     * the user data.
     */
    public void start() {
        loadChat(chatHeader);
        EventBus.getDefault().register(this);
    }

    /**
     * The title is used as the peer id and the subtitle as the current user id. Without a title
     * nothing happens; without a subtitle only the text size is loaded.
     */
    public void loadChat(ChatHeader header) {
        if (header.getTitle() != null) {
            loadTextSize();
            if (header.getSubtitle() != null) {
                loadRoom(header.getTitle(), header.getSubtitle());
            }
        }
    }

    /**
     * Stops the refresh indicator and shows the first argument as the error text; giftLinkReceive
     * passes the event URL here.
     */
    public void showError(String translate, String txt) {
        if (view == null) {
            return;
        }

        view.setRefreshing(false);
        view.showErrorText(translate);
    }

    /**
     * Blank text ends the call and null text throws. Only items marked selected are forwarded:
     * with three copies of which two are selected, copiesData holds two strings. Null or empty
     * lists give empty lists. Nothing is posted until room is bound.
     */
    public void shareSelected(String txt, String url, List<DataToSend> copies, List<DataToSend> phones) {
        if (txt.trim().isEmpty()) {
            return;
        }

        List<String> copiesData = new ArrayList<>();
        if (copies != null && !copies.isEmpty()) {
            for (int i = 0; i < copies.size(); i++) {
                DataToSend dataToSend = copies.get(i);
                if (dataToSend.isSelected()) {
                    copiesData.add(dataToSend.getData());
                }
            }
        }

        List<String> phoneNumbers = new ArrayList<>();
        if (phones != null && !phones.isEmpty()) {
            for (int i = 0; i < phones.size(); i++) {
                DataToSend dataToSend = phones.get(i);
                if (dataToSend.isSelected()) {
                    phoneNumbers.add(dataToSend.getData());
                }
            }
        }

        if (room != null) {
            EventBus.getDefault().post(new SharedUserRequest(null, room.getPeerId(), txt, url, phoneNumbers, copiesData));
        }
    }

    /**
     * Reads the saved size before loadRoom, so the first page is requested with it and the view
     * receives this presenter along with the size.
     */
    private void loadTextSize() {
        this.textSize = settings.getChatTextSize();
        view.showPopupItem(this, textSize);
    }

    /**
     * Errors are only logged, so a failed load leaves the screen unbound with peerId still null.
     */
    private void loadRoom(String peerId, String currentUserId) {
        addDisposable(
                repository.loadChatScreen(peerId, currentUserId, textSize)
                        .subscribe(model -> bindRoom(currentUserId, model.getUser(), model.getRoom(), model.getMessages()),
                                e -> Log.e(TAG, e.getMessage()))
        );
    }

    /**
     * Stores the user and room first, so the stub branch and the handlers see them. A null or stub
     * room is replaced by storing a ONE_TO_ONE room and loading again, which brings control back
     * here with the stored room.
     */
    private void bindRoom(String currentUserId, User currentUser, ChatRoom room, ChatMessagesModel model) {
        this.currentUser = currentUser;
        this.room = room;
        if (room == null || room.isStub()) {
            createOneToOneRoom(currentUser.getUserId(), currentUserId);
            loadRoom(currentUser.getUserId(), currentUserId);
            return;
        }

        peerId = room.getPeerId();
        AppPreferences.setVisible(DROTRApp.getAppContext(), true, ChatActivity.class.getSimpleName(), peerId);
        // A room is treated as a group only when its type string is exactly "CONFERENCE"; every
        // other type takes the one-to-one path.
        isGroup = room.getType().equals("CONFERENCE");
        // With an empty member list no title, messages or update request are shown, but the call
        // indicators below are still refreshed.
        if (!room.getUsersInRoom().isEmpty()) {
            peerUsers = toUserMap(room.getUsersInRoom());
            if (isGroup) {
                showGroupChat(model);
            } else {
                peerUser = room.getUsersInRoom().get(0);
                // The existence result becomes the service-contact flag and the view is muted when
                // it is false. On error the flag keeps its previous value and the direct chat is
                // still shown.
                addDisposable(repository.checkUserExists(peerUser.getUserId())
                        .subscribe(result -> {
                            peerUser.setServiceContact(result);
                            if (view != null) {
                                view.setMuted(!result);
                            }

                            showDirectChat(peerUser, model);
                        }, e -> showDirectChat(peerUser, model)));
            }
        }

        // Asks CallsManager which contact the current call is with, so the call indicators match
        // the room just bound.
        onCallStateChanged(CallsManager_.getInstance_(DROTRApp.getAppContext()).getCurrentContactLogin());
    }

    /**
     * Builds a ONE_TO_ONE room from the two ids as bindRoom passes them and hands it to
     * repository.storeChatRoom.
     */
    private void createOneToOneRoom(String peerAccountId, String currentAccountId) {
        ChatRoom room = new ChatRoom("ONE_TO_ONE");
        room.setPeerId(currentAccountId);
        room.setAccountId(peerAccountId);
        repository.storeChatRoom(room);
    }

    /**
     * A null list leaves the previous list and unread count in place.
     */
    private void showMessages(List<AbstractMessage> messages, int unreadCount) {
        if (messages != null) {
            this.messages = messages;
            this.unreadCount = unreadCount;
            view.showMessages(this.messages, unreadCount);
        }
    }

    /**
     * Needs room, members, user and peerId; bindRoom sets all four before calling here, and
     * otherwise the method returns silently.
     */
    private void showGroupChat(ChatMessagesModel model) {
        if (room == null || peerUsers == null || currentUser == null || peerId == null) {
            return;
        }

        view.showChatTitle(room.getName(), room.getUsersNamesString());
        String currentLanguage = currentUser.getLanguage();

        // Stays true only if every member's language equals the current one, ignoring case; with
        // current "en" and members "EN" and "de" it ends false. An empty map keeps it true.
        boolean similarLanguages = true;
        for (Map.Entry<String, User> entry : peerUsers.entrySet()) {
            similarLanguages = currentLanguage.toLowerCase().equals(entry.getValue().getLanguage().toLowerCase());
            if (!similarLanguages) {
                break;
            }
        }

        // When languages differ, an empty peer language is passed; the last argument is always
        // true for groups.
        updateChatView(
                peerUsers,
                currentUser.getUserId(),
                peerId,
                room.getName(),
                currentUser.getLanguage(),
                similarLanguages ? currentUser.getLanguage() : "",
                textSize,
                true
        );

        if (model != null) {
            showMessages(model.getMessages(), model.getUnreadCount());
        }

        // Posted after the cached messages are shown, so newer messages are fetched on top of what
        // the view already displays.
        requestMessagesUpdate();
    }

    /**
     * Returns early unless bindRoom has set the members, the user and peerId and a peer was given.
     */
    private void showDirectChat(User peer, ChatMessagesModel model) {
        if (peerUsers == null || currentUser == null || peer == null || peerId == null) {
            return;
        }

        // A peer whose state is 0 triggers an AddUserRequest through addPeerContact, unless that
        // peer is a service contact.
        if (peerUser.getState() == 0) {
            addPeerContact(peerUser);
        }

        // An unnamed room takes the peer's name, so the title passed to updateChatView is not
        // empty when the peer has a name.
        if (TextUtils.isEmpty(room.getName())) {
            room.setName(peer.getName());
        }

        showUserHeader(peer);
        updateChatView(
                peerUsers,
                currentUser.getUserId(),
                peerId,
                room.getName(),
                currentUser.getLanguage(),
                peer.getLanguage(),
                textSize,
                peer.isServiceContact()
        );

        if (model != null) {
            showMessages(model.getMessages(), model.getUnreadCount());
        }
        requestMessagesUpdate();
        // Runs last, because it may close the chat after everything else has been shown.
        showServiceContactHint(peer);
    }

    /**
     * The chat note is looked up by the peerId field rather than the parameter; callers pass that
     * same field.
     */
    private void updateChatView(Map<String, User> peerUsers, String currentUserId, String peerId, String title, String currentLanguage, String peerLanguage, int textSize, boolean isChanged) {
        String chatNote = repository.getChatNote(this.peerId);
        view.showChatRoom(peerUsers, currentUserId, peerId, title, currentLanguage, peerLanguage, textSize, isChanged, chatNote);
    }

    /**
     * If two users share an id, the later one in the list replaces the earlier.
     */
    private Map<String, User> toUserMap(List<User> peers) {
        Map<String, User> map = new HashMap<>(peers.size());
        for (User user : peers) {
            map.put(user.getUserId(), user);
        }

        return map;
    }

    /**
     * The country is turned into a flag asset path by FileUtils before it is handed to the view
     * with the name, locale and status.
     */
    private void showUserHeader(User peer) {
        view.showTranslation(
                peer.getName(), FileUtils.getFlagAssetPath(peer.getCountry()),
                peer.getLocale(), peer.getStatus()
        );
    }

    /**
     * When the peer is a service contact, view.closeChat is called.
     */
    private void showServiceContactHint(User peer) {
        if (peer != null && view != null) {
            if (peer.isServiceContact()) {
                view.closeChat();
            }
        }
    }

    /**
     * One-to-one only; peerUser must already be bound, or this throws.
     */
    public void refreshPeer() {
        if (!isGroup) {
            showUserHeader(peerUser);
            if (view != null) {
                if (peerUser.isServiceContact()) {
                    view.closeChat();
                }
            }
        }
    }

    /**
     * Service contacts are skipped. The current user id comes from AppPreferences rather than
     * currentUser, so this works from the stored login alone.
     */
    private void addPeerContact(User peerUser) {
        if (!peerUser.isServiceContact()) {
            String currentUserId = AppPreferences.getCurrentUser(DROTRApp.getAppContext());
            String peerId = peerUser.getUserId();
            EventBus.getDefault().post(new AddUserRequest(currentUserId, peerId));
        }
    }

    /**
     * currentUser must be set; every caller runs after bindRoom has stored it.
     */
    private void requestMessagesUpdate() {
        EventBus.getDefault().post(new UpdateChatMessagesRequest(currentUser.getUserId(), peerId));
    }

    /**
     * A single message fetched after a NewChatMessage event gets the current text size and the new
     * flag. It is marked displayed only while the screen is visible, and it is inserted as the
     * user's own message when its sender equals the current user id.
     */
    public void loadMessage(String packetId, String contactId) {
        addDisposable(repository.loadMessage(packetId, contactId)
                .subscribe(message -> {
                    if (message != null) {
                        applyTextSizeTo(message);
                        message.setNewMessage(true);
                        markDisplayed(message);

                        view.insertMessage(message, message.getSender().equals(currentUser.getUserId()));
                    }
                }, Throwable::printStackTrace));
    }

    /**
     * The view and other subscribers are updated only when the repository reports true; false
     * leaves the message on screen.
     */
    public void deleteMessage(AbstractMessage messageToDelete, boolean isFromDevice) {
        addDisposable(deleteMessageRequest(messageToDelete, isFromDevice)
                .subscribe(value -> {
                    if (value) {
                        view.removeMessage(messageToDelete);
                        EventBus.getDefault().post(new MessageWasDeleted());
                    }
                }, e -> Log.e(TAG, e.getMessage())));
    }

    /**
     * The account id is the other party: the receiver for outgoing messages and the sender for
     * incoming ones.
     */
    private Observable<Boolean> deleteMessageRequest(AbstractMessage messageToDelete, boolean isFromDevice) {
        String accountId;
        if (messageToDelete.getDirection() == AbstractMessage.Direction.Outgoing) {
            accountId = messageToDelete.getReceiver();
        } else {
            accountId = messageToDelete.getSender();
        }

        // zip waits for both the chat deletion and the file deletion and keeps only the chat
        // result; non-file messages pass an empty path.
        if (isFromDevice) {
            return Observable.zip(
                    repository.deleteChatIfExists(messageToDelete.getPacketId(), accountId),
                    repository.deleteFile(messageToDelete instanceof FileMessage ? ((FileMessage) messageToDelete).getFilePath(): ""),
                    (v1, v2) -> v1
            );
        } else {
            return repository.deleteChatIfExists(messageToDelete.getPacketId(), accountId);
        }
    }

    /**
     * The size is read before the request starts and is what view.removeMessageAt receives on each
     * emission; the Boolean result is not checked.
     */
    public void deleteMessages(List<AbstractMessage> messagesToDelete, boolean isFromDevice) {
        int size = messagesToDelete.size();
        addDisposable(deleteMessagesRequest(messagesToDelete, isFromDevice)
                .subscribe(value -> {
                    view.removeMessageAt(size);
                    EventBus.getDefault().post(new MessageWasDeleted());
                }, e -> Log.e(TAG, e.getMessage())));
    }

    /**
     * currentUser must be bound, or the lookup throws.
     */
    public void loadLanguage() {
        addDisposable(
                repository.getLanguageCode(this.currentUser.getLanguage()).subscribe(
                        view::showLanguageCode,
                        (Consumer<Throwable>) e -> Log.e(TAG, e.getMessage())
                )
        );
    }

    /**
     * Copying into a CopyOnWriteArrayList means later changes to the caller's list do not reach
     * the repository calls. The account id is taken from the first message only, so an empty list
     * throws.
     */
    private Observable<Boolean> deleteMessagesRequest(List<AbstractMessage> messagesToDelete, boolean isFromDevice) {
        CopyOnWriteArrayList<AbstractMessage> synchronizedList = new CopyOnWriteArrayList<>(messagesToDelete);
        String accountId;
        if (messagesToDelete.get(0).getDirection() == AbstractMessage.Direction.Outgoing) {
            accountId = messagesToDelete.get(0).getReceiver();
        } else {
            accountId = messagesToDelete.get(0).getSender();
        }

        // When deleting from the device, the result is true only if both saving and deleting
        // report true.
        if (isFromDevice) {
            return Observable.zip(
                    repository.saveMessages(synchronizedList, accountId),
                    repository.deleteMessages(synchronizedList),
                    (v1, v2) -> v1 && v2
            );
        } else {
            return repository.saveMessages(synchronizedList, accountId);
        }
    }

    @Override
    public boolean canStartRecording() {
        // Recording is only allowed while the view's input is enabled.
        return view.isInputEnabled();
    }

    @Override
    public void onRecordingDenied() {
        view.showKeyboard();
    }

    @Override
    public void onRecordingStarted() {
        view.scrollToBottom();
    }

    /**
     * The recorded file goes through sendFile, so the missing-file and size checks apply to voice
     * notes as well.
     */
    @Override
    public void onRecordingFinished(String filePath) {
        view.showEmptyState();
        sendFile(filePath);
    }

    @Override
    public void onRecordingCancelled() {
        view.showEmptyState();
    }

    /**
     * The new size is saved before anything else, so it persists even when no messages are loaded
     * yet.
     */
    @Override
    public void onZoomLevelChanged(int changedZoom) {
        this.textSize = changedZoom;
        settings.setChatTextSize(textSize);

        if (messages != null) {
            applyTextSizeToAll(messages);
            view.hideKeyboard();
        }
    }

    /**
     * Skipped while textSize is still -1 so messages keep their own size until one is set.
     */
    private void applyTextSizeToAll(List<AbstractMessage> messages) {
        if (textSize == -1) {
            return;
        }

        for (AbstractMessage message : messages) {
            applyTextSizeTo(message);
        }
    }

    private void applyTextSizeTo(AbstractMessage message) {
        if (textSize != -1) {
            message.setTextSize(textSize);
        }
    }

    public void sendVoiceMessage(FileMessage messageToSend) {
        EventBus.getDefault().post(new VoiceMessageTranslationRequest(messageToSend));
    }

    /**
     * Counts down one unread message per call: 3 becomes 2 and is sent to view.setPosition, 1
     * becomes 0 and calls view.hideAds, and 0 does nothing.
     */
    private void updateUnreadBadge() {
        if (unreadCount == 0) {
            return;
        }

        if (unreadCount == 1) {
            unreadCount = 0;
            view.hideAds();
        } else {
            unreadCount--;
            view.setPosition(unreadCount);
        }
    }

    /**
     * Only events for this room from a sender present in peerUsers reach the view.
     */
    private void showComposing(StartComposingEvent event) {
        if (peerId != null && peerId.equals(event.getPeerId())) {
            User peer = peerUsers.get(event.getContactLogin());
            if (peer != null && event.getContactLogin().equalsIgnoreCase(peer.getUserId())) {
                view.showFileProgress(lastComposingTime, composingTimeoutMs, peer.getName());
            }
        }
    }

    public void sendMessage(String text) {
        // Any count of 0 or 1 is reported as SendOneImage, and two or more as SendFewImages.
        String arg = pendingImages.size() > 1 ? "SendFewImages" : "SendOneImage";
        AnalyticsTracker.getInstance().sendEvent("chat", arg, "ChatAttachSlideFragment");

        for (String imageToSend : pendingImages) {
            // Each queued image is posted with type code 8 before the text, then the queue is
            // emptied so a second call does not resend them.
            EventBus.getDefault().post(new SendFileRequest(imageToSend, peerId, 8));
        }
        pendingImages.clear();

        // Whitespace-only text is not sent; the chat header title goes first in the request.
        if (!text.trim().isEmpty()) {
            EventBus.getDefault().post(new SendChatMessageRequest(chatHeader.getTitle(), peerId, text));
        }
    }

    /**
     * The trimmed length drives the send button, while the raw length decides the composing
     * signal. For "  " the length is 0 but two characters are present, so StartComposingRequest is
     * still posted.
     */
    public void onTextChanged(CharSequence s) {
        int length = s.toString().trim().length();
        int after = s.toString().length();
        updateSendButton(length);

        if (after > 0) {
            EventBus.getDefault().post(new StartComposingRequest(peerId));
        }
    }

    /**
     * A count above zero shows progress, and only zero enables send.
     */
    private void updateSendButton(int count) {
        view.setProgressVisible(count > 0);
        view.setSendEnabled(count == 0);
    }

    public void openPeerProfile() {
        view.setInputText(peerId);
    }

    /**
     * The lock makes the check and the set of loadingMessages one step, so a second scroll
     * callback during a load returns at once.
     */
    public void loadMoreMessages(Long lastTimestamp) {
        synchronized (lock) {
            if (loadingMessages || !hasMoreMessages) {
                return;
            }
            loadingMessages = true;
        }

        addDisposable(repository.loadMessages(peerId, lastTimestamp.longValue(), textSize)
                .subscribe(older -> {
                    synchronized (lock) {
                        // A page shorter than 30 is taken as the last one; with 12 older messages
                        // hasMoreMessages turns false and later calls return at once.
                        if (older.size() < 30) {
                            hasMoreMessages = false;
                        }

                        if (messages != null) {
                            // Older messages are appended to the end of the shared list.
                            messages.addAll(older);
                            view.hideLoadingMore();
                        }
                        loadingMessages = false;
                    }
                }, e -> {
                    // The flag is reset on error so a later call can retry; hasMoreMessages is
                    // left unchanged.
                    loadingMessages = false;
                    e.printStackTrace();
                })
        );
    }

    public void openContact() {
        // Service contacts have no profile to open, so the tap is ignored.
        if (peerUser != null && peerUser.isServiceContact()) {
            return;
        }

        if (isGroup) {
            view.showImage(peerId);
        } else {
            view.showUserProfile(peerUser);
        }
    }

    /**
     * Non-empty input is stored with updateMessageStatus and empty input goes through markRead.
     * DraftChanged is posted only when the input differs from the stored note, and a null input
     * posts nothing.
     */
    public void saveDraft() {
        String message = view.getInputText();
        String history = repository.getChatNote(peerId);

        if (message != null && !message.isEmpty()) {
            repository.updateMessageStatus(peerId, message);
        } else {
            repository.markRead(peerId);
        }

        if (message != null && !message.equals(history)) {
            EventBus.getDefault().post(new DraftChanged());
        }
    }

    /**
     * Clearing isVisible stops markDisplayed and onBind from reporting messages while the screen
     * is paused.
     */
    public void pauseChat() {
        isVisible = false;
        AppPreferences.setVisible(DROTRApp.getAppContext(), false, "ChatActivity", peerId);
    }

    public void resumeChat() {
        isVisible = true;
        if (!firstResume) {
            // Before the user is loaded, the id stored in AppPreferences is used instead.
            String userId = this.currentUser == null ? AppPreferences.getCurrentUser(DROTRApp.getAppContext()) : this.currentUser.getUserId();
            EventBus.getDefault().post(new UpdateChatMessagesRequest(userId, peerId));
        }

        // The visibility flag is recorded only once a room is bound, because it is keyed by
        // peerId.
        if (peerId != null) {
            AppPreferences.setVisible(DROTRApp.getAppContext(), true, ChatActivity.class.getSimpleName(), peerId);
        }
        firstResume = false;
    }

    /**
     * Groups are ignored. In a one-to-one chat the favorite flag is set only while a call is
     * active with this peer; toUserId must not be null.
     */
    public void onCallStateChanged(String toUserId) {
        if (!isGroup) {
            if (CallsManager.isCallActive && toUserId.equals(peerId)) {
                view.hideAdsOrShowAds();
                view.setFavorite(true);
            } else {
                view.setFavorite(false);
            }
        }
    }

    /**
     * Only for one-to-one chats with a bound peer.
     */
    public void openGroupInfo() {
        if (!isGroup && peerUser != null) {
            view.showUserInfo(currentUser.getUserId(), peerUser);
        }
    }

    /**
     * A null path or a file that no longer exists reports file_already_deleted. The limit
     * 104857600 is 100 × 1024 × 1024 bytes, so a 150 MB file reports too_large_file; accepted
     * files are posted with type code 5.
     */
    public void sendFile(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            if (!file.exists()) {
                view.setUnreadCount(R.string.file_already_deleted);
                return;
            }

            // files above 100 MB are not sent
            if (file.length() <= 104857600L) {
                EventBus.getDefault().post(new SendFileRequest(filePath, peerId, 5));
            } else {
                view.setUnreadCount(R.string.too_large_file);
            }
        } else {
            view.setUnreadCount(R.string.file_already_deleted);
        }
    }

    /**
     * currentUser must be bound. The fifth argument of SendLocationRequest is passed as null.
     */
    public void sendLocation(double lat, double lng, String map) {
        EventBus.getDefault().post(
                new SendLocationRequest(currentUser.getUserId(), peerId, lat, lng, null, map)
        );
    }

    public void startCall() {
        view.showContactInfo(
                currentUser.getUserId(), peerUser
        );
    }

    /**
     * Resets the unread count and, for each message not yet marked 1, sets it and posts
     * MessageWasDisplayed when peerId is known. Messages already at 1 are skipped, so each is
     * reported at most once by this method.
     */
    public void markMessagesDisplayed() {
        if (messages != null) {
            unreadCount = 0;
            for (AbstractMessage message : messages) {
                if (message.getDisplayed() != 1) {
                    message.setDisplayed(1);
                    if (peerId != null) {
                        boolean mine = message.getDirection() == AbstractMessage.Direction.Outgoing;
                        EventBus.getDefault().post(new MessageWasDisplayed(peerId, message.getPacketId(), mine));
                    }
                }
            }

            view.hideAds();
        }
    }

    public void openChatFiles() {
        view.showGroupChat(peerId);
    }

    /**
     * The first argument is used as the count for updateSendButton, so an added image can change
     * the send and progress state.
     */
    @Override
    public void onSuccess(int contactNumber, String id) {
        updateSendButton(contactNumber);
        AnalyticsTracker.getInstance().sendEvent("chat", "chooseImage", "ChatAttachSlideFragment");
        pendingImages.add(id);
    }

    /**
     * remove(Object) drops the first matching id; an id not in the list changes nothing.
     */
    @Override
    public void onError(int contactNumber, String id) {
        pendingImages.remove(id);
    }

    public void sendSticker(StickerModel model) {
        // Type code 18 marks the request as a sticker, next to 5 for files and 8 for images.
        EventBus.getDefault().post(
                new SendStickerRequest(model.getAuthor(), model.getBoxName(), model.getId(), model.isFree(), model.getPrice(), peerId, 18)
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUserStatusChanged(UserStatusChanged event) {
        if (peerId != null && peerId.equals(event.getUserId()) && view != null) {
            view.showStatus(event.getStatus());
        }
    }

    /**
     * && binds tighter than ||, so this returns when the user or members are missing, or when the
     * login is neither a member key nor "all".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleContactDataChangedEvent(UsersDataChanged event) {
        if (currentUser == null || peerUsers == null || !peerUsers.containsKey(event.getContactLogin())
                && !event.getContactLogin().equals("all")) {
            return;
        }

        User peer = peerUsers.get(event.getContactLogin());
        if (peer != null) {
            addDisposable(repository.loadUser(currentUser.getUserId(), peer.getUserId())
                    .subscribe(result -> {
                        if (result != null) {
                            // Computed before the map is updated, so it compares the old and new
                            // language; it is always false in groups. The language later shown is
                            // the one held before the update.
                            boolean languageChanged = !peer.getLanguage().equals(result.getLanguage()) && !isGroup;
                            peerUsers.put(peer.getUserId(), result);
                            view.showUsers(peerUsers);

                            if (!isGroup) {
                                showUserHeader(result);
                            }

                            if (languageChanged) {
                                view.showMessageError(currentUser.getLanguage(), peer.getLanguage());
                            }
                        }
                    }, e -> Log.e(TAG, e.getMessage())));
        }
    }

    /**
     * Filtered by membership in peerUsers, not by peerId; an error resource id is sent to the view
     * before the text update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUpdateTranslatingText(UpdateMessageTranslatingText event) {
        if (peerUsers != null && peerUsers.containsKey(event.getPeerId())) {
            if (event.getErrorTextResId() != null) {
                view.setUnreadCount(event.getErrorTextResId().intValue());
            }
            view.updateTranslatingText(event);
        }
    }

    /**
     * Error events and events for other chats are dropped. Incoming messages raise the unread
     * count by one before the position is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleNewChatMessage(NewChatMessage event) {
        if (peerId == null || !peerId.equals(event.getPeerId()) || event.isError()) {
            return;
        }

        loadMessage(event.getPacketId(), peerId);
        if (!event.isOutgoing()) {
            unreadCount++;
            view.setPosition(unreadCount);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeleteChatMessage(DeleteChatMessage toDelete) {
        deleteMessage(toDelete.getMessage(), toDelete.isFromDevice());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLinkStateChanged(LinkPreviewChanged event) {
        view.updateLinkPreview(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCallState(UpdateCallState event) {
        // Only Accepted and Rejected count down the unread badge; every state is still forwarded
        // to the view.
        if (event.getState() == CallMessage.CallState.Accepted
                || event.getState() == CallMessage.CallState.Rejected) {
            updateUnreadBadge();
        }

        view.updateCallState(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkTranslation(SwitchTranslation event) {
        // Only toggles for this chat reach the view.
        if (peerId != null && peerId.equals(event.getPeerId())) {
            view.setTypingState(event.getPeerId(), event.isEnable());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleStartComposing(StartComposingEvent event) {
        // The timestamp is updated for every event, even events for other chats, before
        // showComposing filters them.
        lastComposingTime = System.currentTimeMillis();
        showComposing(event);
    }

    /**
     * Delivered on an EventBus background thread, then handed to the single executor, so the list
     * update and the view calls run on the executor thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleMessageStateChanged(MessageStateChanged event) {
        if (peerId != null && peerId.equals(event.getPeerId())) {
            executor.execute(() -> {
                int position = updateMessageState(event);
                if (position != -1) {
                    view.updateMessageState(position, event);
                    // State 3 spreads to the outgoing messages after this one that are still at 1
                    // or 2; when any were changed, that count is passed to view.scrollTo.
                    if (event.getState() == 3) {
                        int lastSentMessage = markFollowingSent(position);
                        if (lastSentMessage > 0) {
                            view.scrollTo(lastSentMessage);
                        }
                    }
                }
            });
        }
    }

    // sets outgoing messages after the given position from state 1 or 2 to state 3 and counts them
    private int markFollowingSent(int position) {
        int readMessages = 0;
        if (this.messages != null) {
            for (int i = position + 1; i < this.messages.size(); i++) {
                AbstractMessage followingMessage = messages.get(i);
                if (followingMessage.getDirection() == AbstractMessage.Direction.Outgoing
                        && (followingMessage.getState() == 1
                            || followingMessage.getState() == 2)) {
                    followingMessage.setState(3);
                    readMessages++;
                }
            }
        }

        return readMessages;
    }

    /**
     * Finds the first message with the event's packet id and returns its index, or -1 when none
     * matches or no list is loaded. The previous date comes from the next element: with 5 messages
     * and a match at index 4 it becomes null.
     */
    private int updateMessageState(MessageStateChanged event) {
        if (this.messages != null) {
            for (int i = 0; i < this.messages.size(); i++) {
                AbstractMessage message = this.messages.get(i);
                if (message.getPacketId().equals(event.getPacketId())) {
                    message.setState(event.getState());
                    if (message instanceof FileMessage) {
                        ((FileMessage) message).setProgress(event.getProgress());
                    }
                    message.setPreviousDate(this.messages.size() > i + 1 ? this.messages.get(i + 1).getDate() : null);
                    this.messages.set(i, message);

                    return i;
                }
            }
        }

        return -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleHideBackToCall(HideCallNotification event) {
        view.clearText();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUserJoined(UserJoined event) {
        // The joining user is loaded and added to the member map before the view redraws the
        // member list.
        if (peerId != null && event.getPeerId().equals(peerId)) {
            addDisposable(
                    repository.loadUser(currentUser.getUserId(), event.getUserLogin())
                            .subscribe(user -> {
                                if (user != null) {
                                    peerUsers.put(user.getUserId(), user);
                                    view.showUsers(peerUsers);
                                }
                            }, e -> Log.e(TAG, e.getMessage()))
            );
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRemovingFromGroup(UserRemoved event) {
        // Events without a message or without a peer id are ignored; the removal notice is
        // inserted as an incoming message.
        if (event.getMsg() != null && event.getMsg().getPeerId() != null) {
            if (event.getMsg().getPeerId().equals(peerId)) {
                view.showLoadingMore();
                view.insertMessage(event.getMsg(), false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRoomChanged(RoomChanged event) {
        // Reloads the room and rebinds it with a null model, so the current messages stay in place
        // while the header and the update request are refreshed.
        if (peerId != null && peerId.equals(event.roomId) && currentUser != null) {
            addDisposable(
                    repository.loadChatRoom(peerId)
                            .subscribe(room -> bindRoom(peerId, currentUser, room, null),
                                    e -> Log.e(TAG, e.getMessage()))
            );
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleHistoryDeleted(HistoryWasDeleted event) {
        // Clearing the shared list and the view together keeps later state updates from finding
        // stale messages.
        if (peerId != null && peerId.equals(event.getPeerId())) {
            if (messages != null) {
                messages.clear();
            }

            view.clearMessages();
        }
    }

    /**
     * Without a thread mode this runs on the thread that posted the event.
     */
    @Subscribe
    public void giftLinkReceive(YouGiverLinkResponse event) {
        showError(event.getUrl(), event.getScenario());
    }

    /**
     * Unregistering first stops new events. shutdown lets tasks already queued on the executor
     * finish but rejects new ones.
     */
    public void destroy() {
        Log.e(TAG, "onDestroy()");
        EventBus.getDefault().unregister(this);

        peerId = null;
        if (executor != null) {
            executor.shutdown();
        }

        super.run2();
    }

    public void onMessageClick(AbstractMessage message) {
        // Needs a bound room with a name.
        if (room != null && room.getName() != null) {
            view.replaceMessage(room.getName(), message);
        }
    }

    public void prepareContact(AbstractMessage message) {
        // Only messages of type 23 are treated as shared contacts and cast. The list holds a name
        // row, then a flag row, then one row per phone and one per email: two phones and one email
        // give five items.
        if (message.getType() == 23) {
            SendContactMessage contact = (SendContactMessage) message;

            List<AddContactItem> items = new ArrayList<>();
            items.add(new AddContactItem(true, false, false, contact.getName()));
            items.add(new AddContactItem(false, true, false, null));

            for (int i = 0; contact.getPhones() != null && i < contact.getPhones().size(); i++) {
                items.add(new AddContactItem(false, false, true, contact.getPhones().get(i)));
            }

            for (int k = 0; contact.getEmails() != null && k < contact.getEmails().size(); k++) {
                items.add(new AddContactItem(false, false, false, contact.getEmails().get(k)));
            }

            view.showPopupItem(contact, items);
        }
    }

    /**
     * Does nothing while the screen is hidden. The flag is set even without peerId, but the event
     * is posted only when peerId is known.
     */
    private void markDisplayed(AbstractMessage message) {
        if (isVisible) {
            boolean mine = true;
            message.setDisplayed(1);
            if (peerId != null) {
                mine = message.getDirection() == AbstractMessage.Direction.Outgoing;
                EventBus.getDefault().post(
                        new MessageWasDisplayed(peerId, message.getPacketId(), mine)
                );
            }
        }
    }

    @Override
    public void onBind(AbstractMessage message) {
        // Each bound message that is not yet displayed is reported once and lowers the unread
        // badge; the new flag is cleared on its first visible bind.
        if (isVisible && message != null) {
            if (message.getDisplayed() != 1) {
                markDisplayed(message);
                updateUnreadBadge();
            }

            if (message.isNewMessage()) {
                message.setNewMessage(false);
            }
        }
    }

    /**
     * Builds an ACTION_INSERT intent for a raw contact, with the name and one data row per phone
     * and per email.
     */
    public void saveContact(SendContactMessage message) {
        if (message == null || view == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        if (message.getName() != null && !message.getName().isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, message.getName());
        }

        ArrayList<ContentValues> data = new ArrayList<>();
        List<String> phones = message.getPhones();
        if (phones != null && !message.getPhones().isEmpty()) {
            for (int i = 0; i < message.getPhones().size(); i++) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, message.getPhones().get(i));
                data.add(row);
            }
        }

        if (message.getEmails() != null && !message.getEmails().isEmpty()) {
            for (int j = 0; j < message.getEmails().size(); j++) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Email.DATA, message.getEmails().get(j));
                data.add(row);
            }
        }

        // The stream is filled on the worker thread and read on the main thread after observeOn,
        // which orders the write before the read.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The avatar is compressed to JPEG at quality 30. When there is no avatar, StubObject is
        // emitted instead.
        addDisposable(Observable.fromCallable((Callable<Object>) () -> {
                    Bitmap avatar = ImageLoader.getInstance().getAvatarBitmap(message.getContactJid());
                    if (avatar != null) {
                        avatar.compress(Bitmap.CompressFormat.JPEG, 30, stream);
                        return avatar;
                    } else {
                        return StubObject.getInstance();
                    }
                }).subscribeOn(Schedulers.from(WorkExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .filter((Predicate<Object>) v -> !(v instanceof StubObject))
                .subscribe((Consumer<Object>) bitmap -> {
                            ContentValues row = new ContentValues();
                            // The photo row is appended to the same list that the completion
                            // handler attaches to the intent.
                            row.put(ContactsContract.Data.RAW_CONTACT_ID, 0);
                            row.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
                            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                            row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());

                            data.add(row);

                            stream.flush();
                            stream.close();
                        },
                        (Consumer<Throwable>) e -> {
                            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
                            view.openIntent(intent);
                        },
                        () -> {
                            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
                            view.openIntent(intent);
                        }));
    }

    /**
     * Dials the phone number of a shared contact.
     */
    public void addPeerContact(String phone) {
        // Overload of addPeerContact(User); it only forwards the phone to view.showDraft when a
        // view exists.
        if (view != null) {
            view.showDraft(phone);
        }
    }

    /**
     * Writes to the e-mail address of a shared contact.
     */
    public void markDisplayed(String email) {
        // Overload of markDisplayed(AbstractMessage); it only forwards the address to
        // view.showWarning when a view exists.
        if (view != null) {
            view.showWarning(email);
        }
    }

    /**
     * Hands peerId to the photo picker, so chosen images can be tied to this room.
     */
    public void openCamera() {
        view.openPhotoPicker(peerId);
    }
}
