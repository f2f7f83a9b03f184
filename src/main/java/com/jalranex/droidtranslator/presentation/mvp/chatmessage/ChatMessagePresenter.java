/*
 * Drives a pop-up for one chat message. It loads the chat room for peerId on the database
 * executor, indexes the room's members by user id, and asks the view to show the pop-up on the
 * main thread. Actions from the view (typing, replying, opening, forwarding, calling, deleting)
 * become either direct view calls or background calls on the messages manager, and every
 * subscription goes through addDisposable. The constructor registers with the default EventBus and
 * only run2 unregisters, so run2 must be called when the pop-up goes away. setChat resets the
 * per-message flags and reloads the room, so one presenter can serve a newer message.
 */
package com.jalranex.droidtranslator.presentation.mvp.chatmessage;

import android.text.TextUtils;
import android.util.Log;

import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.data.account.MessageRepository;
import com.jalranex.droidtranslator.executors.DbExecutor;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.messaging.MessageStateChanged;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.presentation.ui.adapters.MediaType;
import com.jalranex.droidtranslator.util.NotificationHelper;
import com.jalranex.droidtranslator.util.NotificationHelper_;
import com.jalranex.droidtranslator.xmpp.MessagesManager;
import com.jalranex.droidtranslator.xmpp.MessagesManager_;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatMessagePresenter extends BasePresenter2 {
    private final ChatMessageView view;
    private final String accountId;
    /**
     * Room members keyed by user id. It is null until the room loads, and also null when the room
     * has no members, so every reader checks for null first.
     */
    private Map<String, User> usersById;
    private AbstractMessage message;
    private ChatRoom room;
    private String peerId;
    /**
     * Set once the notification is cancelled and the chat intent updated for the current message,
     * so markMessageRead acts only once per message until setChat clears it.
     */
    private boolean intentUpdated;
    /**
     * True when the loaded room's type equals "CONFERENCE"; passed on to the pop-up.
     */
    private boolean conference;
    /**
     * Set by requestDelete and cleared by deleteIfRequested before it deletes.
     */
    private boolean deleteRequested;
    /**
     * Last state number taken from a MessageStateChanged event; -1 means none has arrived for the
     * current message.
     */
    private int messageState = -1;

    public ChatMessagePresenter(String peerId, String accountId, ChatMessageView view, AbstractMessage message) {
        this.accountId = accountId;
        this.peerId = peerId;
        this.view = view;
        this.message = message;
        // The room loads asynchronously, so the pop-up appears only once onRoomLoaded runs on the
        // main thread. State events can arrive from this point on, even before the room is known.
        loadChatRoom();
        EventBus.getDefault().register(this);
    }

    /**
     * Looked up from the current context on every call rather than cached.
     */
    private MessagesManager getMessagesManager() {
        return MessagesManager_.getInstance_(getContext());
    }

    private NotificationHelper getNotificationHelper() {
        return NotificationHelper_.getInstance(getContext());
    }

    private void loadChatRoom() {
        // RxJava 2 emits no null, so a missing room comes as a stub room.
        addDisposable(Observable.fromCallable((Callable<ChatRoom>) () -> {
                    ChatRoom found = ChatRoomRepository.INSTANCE.findRoom(peerId, false);
                    return found != null ? found : ChatRoom.createStub();
                })
                .subscribeOn(Schedulers.from(DbExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRoomLoaded)
        );
    }

    /**
     * A stub room means none is stored for peerId. A ONE_TO_ONE room is created for it and the
     * lookup is repeated.
     */
    private void onRoomLoaded(ChatRoom room) {
        // A stub is turned back into null, so the rest of the presenter only needs to test room
        // against null.
        this.room = room.isStub() ? null : room;

        if (this.room != null) {
            conference = room.getType().equals("CONFERENCE");
            if (!room.getUsersInRoom().isEmpty()) {
                // For example, members with ids "a" and "b" give a two-entry map, which
                // showMessagePopUp and callSender use to find the message sender.
                usersById = indexUsers(room.getUsersInRoom());
            } else {
                usersById = null;
            }

            // A one-to-one room with no stored name takes its first member's name as the title
            // shown in the pop-up.
            if (!conference && TextUtils.isEmpty(room.getName()) && !room.getUsersInRoom().isEmpty()) {
                this.room.setName(room.getUsersInRoom().get(0).getName());
            }
            showMessagePopUp();
        } else {
            // The new room is added before the reload, so the repeated lookup can find it under
            // peerId.
            createOneToOneRoom();
            loadChatRoom();
        }
    }

    private void showMessagePopUp() {
        // Nothing is shown while the member map is missing or empty or no message is set. If the
        // sender is not a member, the map lookup gives null and the view receives a null user.
        if (usersById != null && !usersById.isEmpty() && message != null) {
            final User user = usersById.get(message.getSender());
            view.showPopUp(user, peerId, room.getName(), message, conference);
        }
    }

    private void createOneToOneRoom() {
        ChatRoom room = new ChatRoom("ONE_TO_ONE");
        room.setPeerId(this.peerId);
        room.setAccountId(accountId);
        // Stored under its own peer id, which is the key loadChatRoom looks it up by.
        ChatRoomRepository.INSTANCE.addRoom(room, room.getPeerId());
    }

    /**
     * If two members share a user id, the later one replaces the earlier in the map.
     */
    private Map<String, User> indexUsers(List<User> usersInRoom) {
        final Map<String, User> usersById = new HashMap<>(usersInRoom.size());
        for (User user : usersInRoom) {
            usersById.put(user.getUserId(), user);
        }
        return usersById;
    }

    public void markMessageRead() {
        if (!intentUpdated) {
            intentUpdated = true;

            // The notification is cancelled on the calling thread. Only the intent update moves to
            // the io scheduler, and it is subscribed with no callbacks.
            getNotificationHelper().cancelMessageNotification();
            addDisposable(Completable.fromAction(() ->
                    getMessagesManager().updateChatMessageIntent(peerId, message.getPacketId()))
                    .subscribeOn(Schedulers.io())
                    .subscribe()
            );
        }
    }

    /**
     * Acts only once a room with a peer id is loaded. Non-empty text shows the composing indicator
     * and sends a compose notice on every change, while empty text hides the indicator without
     * sending.
     */
    public void onTextChanged(String text) {
        if (room != null && room.getPeerId() != null) {
            view.setComposingVisible(text.length() > 0);
            view.refreshComposing();
            if (text.length() > 0) {
                sendComposeStatus();
            }
        }
    }

    /**
     * Reuses the presenter for another chat or message. The state, read and delete flags are reset
     * before the room reloads, so markMessageRead works again for the new message.
     */
    public void setChat(String peerId, AbstractMessage message) {
        this.messageState = -1;
        this.intentUpdated = false;
        this.deleteRequested = false;
        this.peerId = peerId;
        this.message = message;
        loadChatRoom();
    }

    public void openFileMessage() {
        // The cast is unchecked, so this is only valid while the current message is a FileMessage.
        view.openFile(((FileMessage) message).getFilePath());
    }

    public void forwardMessage() {
        view.forwardMessage(message.getPacketId());
    }

    public void openChat() {
        if (room != null) {
            view.openChat(room.getPeerId());
        }
    }

    public void callSender() {
        // A sender who is not in the member map reaches the view as a null user.
        if (room != null && usersById != null) {
            view.startVoiceCall(usersById.get(message.getSender()));
        }
    }

    public void requestDelete() {
        deleteRequested = true;
        deleteIfRequested();
    }

    private void sendComposeStatus() {
        addDisposable(Completable.fromAction(() -> getMessagesManager().startComposeReply(room.getPeerId()))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> {
                        },
                        e -> Log.e("message_pop_up", "failed to send composing request: ", e)
                )
        );
    }

    /**
     * Returns true when a pending delete was consumed, which tells handleMessageStateChanged to
     * stop handling the event.
     */
    private boolean deleteIfRequested() {
        if (deleteRequested) {
            deleteRequested = false;

            deleteMessage();
            return true;
        }
        return false;
    }

    private void deleteMessage() {
        // The room's dialog is removed, and the view told, only when the repository reports a type
        // number above zero for this packet id.
        if (MessageRepository.INSTANCE.getMessageType(message.getPacketId()) > 0) {
            ChatRoomRepository.INSTANCE.removeDialog(room.getPeerId());
            view.onDeleted();
        }
    }

    public void sendText(final String text) {
        // Text made only of whitespace is ignored.
        if (!text.trim().isEmpty()) {
            // The send runs on the io scheduler with the room's account and peer ids, so a room
            // must already be loaded. Both outcomes come back on the main thread.
            Completable sending = Completable.fromAction(() ->
                    getMessagesManager().sendChatMessage(room.getAccountId(), room.getPeerId(), text))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            addDisposable(
                    sending.subscribe(MarkReadAction.create(view), e -> {
                        Log.e("message_pop_up", "error while sending: ", e);
                        view.onSendFailed();
                    })
            );
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessageStateChanged(MessageStateChanged event) {
        // The state is recorded for every event, including events for other packets, before any
        // pending delete is handled.
        messageState = event.getState();

        if (deleteIfRequested()) {
            return;
        }

        // Only events whose packet id matches the shown file message drive the view.
        if (message instanceof FileMessage && event.getPacketId().equals(message.getPacketId())) {
            FileMessage fileMessage = (FileMessage) this.message;
            if (event.getState() == 4 || event.getState() == 4) {
                // Progress is read as a fraction: 0.42 becomes 42, and the int cast truncates, so
                // 0.999 becomes 99.
                view.showProgress((int) (100 * event.getProgress()));
            }

            // At state 5 an image file opens, and a file whose name starts with
            // "drotr_audio_message_" plays as audio. Any other file gets no action.
            if (MediaType.fromFileName(((FileMessage) message).getFileName()) ==
                    MediaType.Image && event.getState() == 5) {
                view.openImage(fileMessage.getFilePath());
            } else if (fileMessage.getFileName().startsWith("drotr_audio_message_") && event.getState
                    () == 5) {
                view.playAudio();
            }
        }

    }

    @Override
    public void run2() {
        // Unregisters before the base class's run2, so no state events reach this presenter
        // afterwards.
        EventBus.getDefault().unregister(this);
        super.run2();
    }
}
