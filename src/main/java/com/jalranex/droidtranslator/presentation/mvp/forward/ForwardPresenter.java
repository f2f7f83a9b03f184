/*
 * Backs the screen that forwards stored messages or shares new content to chosen chats. search
 * runs the recent-dialog and contact-dialog queries on the work executor, zips them, drops
 * excluded and hidden items and shows the result on the main thread, cancelling any earlier
 * search. forwardTo takes one of two paths: with no message ids in the model it sends the model's
 * text or files, otherwise it rebuilds each stored message as a send request. Every send is posted
 * as a request event on the default EventBus rather than performed here.
 */
package com.jalranex.droidtranslator.presentation.mvp.forward;

import android.Manifest;
import android.net.Uri;
import android.text.TextUtils;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.data.account.MessageRepository;
import com.jalranex.droidtranslator.executors.WorkExecutor;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.ChatsSelectionModel;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.LocationMessage;
import com.jalranex.droidtranslator.model.SendContactMessage;
import com.jalranex.droidtranslator.model.StickerMessage;
import com.jalranex.droidtranslator.model.TextMessage;
import com.jalranex.droidtranslator.model.events.messaging.SendChatMessageRequest;
import com.jalranex.droidtranslator.model.events.messaging.SendFileRequest;
import com.jalranex.droidtranslator.model.events.messaging.SendLocationRequest;
import com.jalranex.droidtranslator.model.events.messaging.SendStickerRequest;
import com.jalranex.droidtranslator.presentation.ui.adapters.items.ChatItem;
import com.jalranex.droidtranslator.retrofit_helper.models.users.SharedUserRequest;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.FileUtils;
import com.jalranex.droidtranslator.util.PermissionChecker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

public class ForwardPresenter {
    private ForwardView view;
    private ForwardModel model;
    /**
     * The running search, disposed when the next search starts.
     */
    private Disposable subscription;

    public ForwardPresenter(ForwardView view, ForwardModel model) {
        this.view = view;
        this.model = model;
        refreshView();
    }

    /**
     * With hasSelection set, loading is shown with the searchGroups flag and then the sending
     * state. Otherwise the options are shown with searchGroups and multiple.
     */
    public void refreshView() {
        if (model.isHasSelection()) {
            view.setLoading(model.isSearchGroups());
        } else {
            view.showOptions(model.isSearchGroups(), model.isMultiple());
        }
        if (model.isHasSelection()) {
            view.showSending();
        }
    }

    public void search(String query) {
        // Disposing the older search stops slower earlier results from overwriting newer ones.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }

        subscription = Observable.zip(queryRecentChats(query), queryContactChats(query), (recentChats, contactChats) -> {
            // Matching uses ChatItem.equals against an item built from the excluded id alone.
            for (String excludedId : model.getExcludedIds()) {
                final ChatItem item = new ChatItem(excludedId);
                // List.remove removes only the first equal entry from each list.
                if (recentChats.contains(item)) {
                    recentChats.remove(item);
                }
                if (contactChats.contains(item)) {
                    contactChats.remove(item);
                }
            }
            // For example, with hidden items at 2 and 3, removing 2 shifts the other down to 2,
            // and the decrement makes the loop test 2 again.
            for (int i = 0; i < contactChats.size(); i++) {
                if (contactChats.get(i).isHidden()) {
                    contactChats.remove(contactChats.get(i));
                    // recheck the element that moved into this position
                    i--;
                }
            }
            return new ChatsSelectionModel(recentChats, contactChats);
        }).subscribeOn(Schedulers.from(WorkExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        chatsSelectionModel -> {
                            view.showChats(chatsSelectionModel);
                        },
                        Throwable::printStackTrace
                );

    }

    private Observable<List<ChatItem>> queryRecentChats(String query) {
        return Observable.fromCallable((Callable<List<ChatItem>>) () -> {
            // Recent dialogs are searched only when searchGroups is set; otherwise this side of
            // the zip gives an empty list.
            if (model.isSearchGroups()) {
                return ChatRoomRepository.INSTANCE.searchDialogs(query);
            }

            return new ArrayList<ChatItem>();
        });
    }

    private Observable<List<ChatItem>> queryContactChats(String query) {
        // Contact dialogs are searched while excluding the current user stored in preferences.
        return Observable.fromCallable((Callable<List<ChatItem>>) () ->
                ChatRoomRepository.INSTANCE.searchDialogsExcept(
                        AppPreferences.getCurrentUser(DROTRApp.getAppContext()), query));
    }

    /**
     * Runs on the caller's thread. For each chat it posts either the model's text or its files.
     * The first of photoUri, videoUri, photoUris and videoUris that is set decides which files go;
     * photo uris are sent with 8 and video uris with 5.
     */
    private void sendToChats(String text, List<ChatItem> users) {
        int size = users.size();
        for (ChatItem user : users) {
            // Non-empty model text takes priority over any files.
            if (model.getText() != null && !TextUtils.isEmpty(model.getText())) {
                AnalyticsTracker.getInstance().sendEvent(
                        "chat",
                        "ShareMessage",
                        "ActionsWithMessage"
                );
                EventBus.getDefault().post(new SendChatMessageRequest(text, user.getPeerId(), model.getText()));
            } else {
                // Both storage permissions are checked for each chat. If either is missing, the
                // view is told and the method returns before openChat or finish, and chats earlier
                // in the loop have already had their requests posted.
                if (PermissionChecker.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        PermissionChecker
                                .hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (model.getPhotoUri() != null) {
                        String filePath = FileUtils.getPath(DROTRApp.getAppContext(), model.getPhotoUri());
                        if (filePath != null) {
                            // If a single uri resolves to no path, a file error is shown for that
                            // chat and the loop goes on.
                            EventBus.getDefault().post(new SendFileRequest(filePath, user.getPeerId(), 8));
                        } else {
                            view.showFileError();
                        }
                    } else if (model.getVideoUri() != null) {
                        String filePath = FileUtils.getPath(DROTRApp.getAppContext(), model.getVideoUri());
                        if (filePath != null) {
                            EventBus.getDefault().post(new SendFileRequest(filePath, user.getPeerId(), 5));
                        } else {
                            view.showFileError();
                        }
                    } else if (model.getPhotoUris() != null && !model.getPhotoUris().isEmpty()) {
                        for (Uri photoUri : model.getPhotoUris()) {
                            String filePath = FileUtils.getPath(DROTRApp.getAppContext(), photoUri);
                            // In the list cases, uris that resolve to no path are skipped without
                            // telling the view.
                            if (filePath != null) {
                                AnalyticsTracker.getInstance().sendEvent(
                                        "chat",
                                        "ForvardPicture",
                                        "ChoosePicture");
                                EventBus.getDefault().post(new SendFileRequest(filePath, user.getPeerId(), 8));
                            }
                        }
                    } else if (model.getVideoUris() != null && !model.getVideoUris().isEmpty()) {
                        for (Uri videoUri : model.getVideoUris()) {
                            String filePath = FileUtils.getPath(DROTRApp.getAppContext(), videoUri);
                            if (filePath != null) {
                                EventBus.getDefault().post(new SendFileRequest(filePath, user.getPeerId(), 5));
                            }
                        }
                    }
                } else {
                    view.showPermissionDenied();
                    return;
                }
            }
        }
        // A single chat is opened with the text, several chats show the multiple-sent notice, and
        // the screen finishes either way.
        if (size == 1) {
            view.openChat(text, users.get(0).getPeerId());
        } else if (size > 1) {
            view.onMultipleSent();
        }
        view.finish();
    }

    private void forwardMessages(String text, List<ChatItem> users) {
        int size = users.size();

        // Each id is looked up once and sent to every chosen chat, so 2 messages and 3 chats post
        // up to 6 requests.
        for (String id : model.getMessageIds()) {
            AbstractMessage message = MessageRepository.INSTANCE.getMessageById(id);

            for (ChatItem user : users) {
                // An id with no stored message gives null, which matches no branch, and other
                // message types post nothing.
                if (message instanceof StickerMessage) {
                    StickerMessage stickerMessage = (StickerMessage) message;
                    EventBus.getDefault().post(new SendStickerRequest(stickerMessage.getAuthor(),
                            stickerMessage.getBoxName(),
                            stickerMessage.getStickerId(),
                            stickerMessage.isFree(),
                            stickerMessage.getPrice(),
                            user.getPeerId(),
                            18));
                } else if (message instanceof TextMessage) {
                    // Outgoing text is resent as its original text and incoming text as its
                    // translation.
                    EventBus.getDefault().post(new SendChatMessageRequest(text, user.getPeerId(),
                            (message.getDirection() == AbstractMessage.Direction.Outgoing ? message
                                    .getOriginalText() : message.getTranslatedText())));
                } else if (message instanceof LocationMessage) {
                    LocationMessage locationMessage = (LocationMessage) message;
                    EventBus.getDefault().post(new SendLocationRequest(text, user.getPeerId(),
                            locationMessage.getLatitude(), locationMessage.getLongitude(),
                            null, message.getTranslatedText()));
                } else if (message instanceof FileMessage && (message.getType() ==
                        8 || message.getType() == 7)) {
                    EventBus.getDefault().post(new SendFileRequest(((FileMessage) message).getFilePath(), user.getPeerId(),
                            8));
                } else if (message instanceof FileMessage && (message.getType() == 5
                        || message.getType() == 2)) {
                    EventBus.getDefault().post(new SendFileRequest(((FileMessage) message).getFilePath(), user.getPeerId(),
                            2));
                } else if (message instanceof SendContactMessage) {
                    SendContactMessage contactMessage = (SendContactMessage) message;
                    EventBus.getDefault().post(new SharedUserRequest(message.getPacketId(),
                            user.getPeerId(), contactMessage.getName(), contactMessage.getContactJid(),
                            contactMessage.getEmails(), contactMessage.getPhones()));
                }
            }
        }
        // Unlike sendToChats, no chat is opened for a single target; forwardTo finishes the view
        // afterwards.
        if (size > 1) {
            view.onMultipleSent();
        }
    }

    public void forwardTo(String text, List<ChatItem> users) {
        // A null or empty selection does nothing, not even finishing the screen.
        if (users == null || users.isEmpty()) {
            return;
        }
        // Whether message ids are set chooses forwarding stored messages over sharing new content.
        if (model.getMessageIds() == null) {
            sendToChats(text, users);
        } else {
            forwardMessages(text, users);
            view.finish();
        }
    }
}
