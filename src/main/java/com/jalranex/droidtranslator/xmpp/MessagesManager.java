/*
 * Receives and sends chat messages for the app. Incoming XMPP stanzas that carry one of the app's
 * extensions are turned into typed messages, stored in the repositories, announced on the EventBus
 * and then either marked as displayed or shown as a notification. Outgoing text, location,
 * sticker, contact and file messages are saved locally first, then sent through the REST API, and
 * the outcome is written back as a numeric message state. Delivered, displayed and composing
 * receipts travel as XMPP message events. A single-thread executor and the synchronized
 * updateMessageState keep state writes in order, and init must run once the collaborator fields
 * are set.
 */
package com.jalranex.droidtranslator.xmpp;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.data.account.MessageRepository;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.enums.FileType;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.CallMessage;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.LocationMessage;
import com.jalranex.droidtranslator.model.NotificationMessage;
import com.jalranex.droidtranslator.model.SendContactMessage;
import com.jalranex.droidtranslator.model.ServiceMessage;
import com.jalranex.droidtranslator.model.StickerMessage;
import com.jalranex.droidtranslator.model.TextMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.model.events.internal.Connected;
import com.jalranex.droidtranslator.model.events.messaging.DownloadFileInfo;
import com.jalranex.droidtranslator.model.events.messaging.LinkPreviewChanged;
import com.jalranex.droidtranslator.model.events.messaging.MessageStateChanged;
import com.jalranex.droidtranslator.model.events.messaging.MessageWasDisplayed;
import com.jalranex.droidtranslator.model.events.messaging.NewChatMessage;
import com.jalranex.droidtranslator.model.events.messaging.StartComposingEvent;
import com.jalranex.droidtranslator.model.events.messaging.UpdateMessageTranslatingText;
import com.jalranex.droidtranslator.model.events.messaging.UpdateMessagesCountOnUi;
import com.jalranex.droidtranslator.model.events.messaging.VoiceMessageTranslationRequest;
import com.jalranex.droidtranslator.model.yougiver.GroupPushInfo;
import com.jalranex.droidtranslator.model.yougiver.Type;
import com.jalranex.droidtranslator.presentation.ui.adapters.MediaType;
import com.jalranex.droidtranslator.push.PushExecutor;
import com.jalranex.droidtranslator.retrofit_helper.DrotrRestApiService;
import com.jalranex.droidtranslator.retrofit_helper.IDrotrAPI;
import com.jalranex.droidtranslator.retrofit_helper.S3TransferHelper;
import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.AbstractMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.FileMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.LocationMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.MessageResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.StickerMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.TextMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.users.AffectedUser;
import com.jalranex.droidtranslator.retrofit_helper.models.users.SharedUserRequest;
import com.jalranex.droidtranslator.retrofit_helper.util_entity.FileTransferListener;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.BadgeHelper;
import com.jalranex.droidtranslator.util.FileUtils;
import com.jalranex.droidtranslator.util.GoogleTranslator;
import com.jalranex.droidtranslator.util.JidUtils;
import com.jalranex.droidtranslator.util.NetworkUtils;
import com.jalranex.droidtranslator.util.NotificationHelper;
import com.jalranex.droidtranslator.util.SpeechRecognitionClient;
import com.jalranex.droidtranslator.xmpp.iq.AutoReplyExtension;
import com.jalranex.droidtranslator.xmpp.iq.MessagingExtensions;
import com.jalranex.droidtranslator.xmpp.iq.MessagingStickerExtensions;
import com.jalranex.droidtranslator.xmpp.iq.SendContactExtension;
import com.jalranex.droidtranslator.xmpp.iq.ServiceNotificationExtensions;
import com.jalranex.droidtranslator.xmpp.stanza.InvisiblePresence;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;

import io.grpc.ManagedChannel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jivesoftware.smackx.muclight.element.MUCLightElements;
import org.jivesoftware.smackx.xevent.DefaultMessageEventRequestListener;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xevent.MessageEventNotificationListener;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The package-private collaborators (mContext, mConnectionManager, mUsersManager, mRoomManager,
 * notificationHelper) are never assigned in this class, so whoever creates it must fill them in
 * before calling init. Outgoing content always goes over REST. XMPP carries only receipts,
 * composing events and presence.
 */
public class MessagesManager {
    private static final String TAG = "MessagesManager";

    public static String DROTR = "DROTR";

    Context mContext;
    ConnectionManager mConnectionManager;

    /**
     * Created in init, not at construction. It runs file uploads one at a time in the order
     * sendFileInternalWithExecutor submits them.
     */
    private ExecutorService mSingleThreadSendFileExecutor;
    /**
     * One thread, so receipt handling, displayed-state writes and delivered replies run strictly
     * one after another instead of racing on the same rows.
     */
    private final Executor mUpdateMessageStateExecutor = Executors.newSingleThreadExecutor();
    NotificationHelper notificationHelper;

    UsersManager mUsersManager;

    RoomManager mRoomManager;

    /**
     * Obtained for the current connection in initInternal. It is replaced each time initInternal
     * runs.
     */
    private MessageEventManager mMessageEventManager;

    private IDrotrAPI mApiService;

    /**
     * Must run once: EventBus rejects a second register of the same subscriber. If the connection
     * is already logged in, the XMPP listeners are attached now. Otherwise the Connected event
     * attaches them later.
     */
    void init() {
        Log.e(TAG, "init");

        mApiService = DrotrRestApiService.getDrotrRestService();
        mSingleThreadSendFileExecutor = Executors.newSingleThreadExecutor();

        EventBus.getDefault().register(this);

        if (mConnectionManager.isLoggedIn()) {
            initInternal();
        }
    }

    /**
     * Runs on the posting thread, because no thread mode is given. It attaches the listeners to
     * whichever connection mConnectionManager returns at that moment, so a new connection after a
     * reconnect also gets them.
     */
    @Subscribe
    public void onConnected(Connected event) {
        Log.e(TAG, "onConnected");
        initInternal();
    }

    /**
     * Clears the repository's messages before reading the unread chat count. The same count then
     * goes to the UI through UpdateMessagesCountOnUi and to the launcher badge.
     */
    private void updateMessagesCountOnUi() {
        MessageRepository.INSTANCE.clearMessages();

        int chatsCount = ChatRoomRepository.INSTANCE.getUnreadCount();
        EventBus.getDefault().post(new UpdateMessagesCountOnUi(chatsCount));

        BadgeHelper.setBadgeCount(DROTRApp.getAppContext(), chatsCount);
    }

    /**
     * Overriding without calling super means that, when an incoming message asks for a delivery
     * receipt, only this class's notifyMessageDelivered(Jid, String) answers. It runs on the
     * calling thread rather than on the state executor.
     */
    private final DefaultMessageEventRequestListener defaultMessageEventRequestListener = new DefaultMessageEventRequestListener() {

        @Override
        public void deliveredNotificationRequested(Jid from, String packetID,
                MessageEventManager messageEventManager) throws SmackException.NotConnectedException, InterruptedException {
                notifyMessageDelivered(from, packetID);
        }
    };

    /**
     * Maps the receipts peers send back onto local message states: delivered writes 2, displayed
     * writes 3, offline writes 1. Composing becomes a UI event, and cancelled is ignored.
     */
    private final MessageEventNotificationListener messageEventNotificationListener = new MessageEventNotificationListener() {
        @Override
        public void deliveredNotification(Jid from, String packetID) {
            mUpdateMessageStateExecutor.execute(() -> {
                // The peer id is the localpart of the sender, for example "alice@host/phone" gives
                // "alice".
                String peerId = from.asUnescapedString().split("@")[0];
                updateMessageState(peerId, packetID, 2);
            });
        }

        @Override
        public void displayedNotification(Jid from, String packetID) {
            mUpdateMessageStateExecutor.execute(() -> {
                // The peer comes from the stored message rather than from the sender JID, so a
                // displayed receipt updates the message under its own conversation. Unknown ids
                // and call entries are skipped.
                AbstractMessage msg = MessageRepository.INSTANCE.getMessageById(packetID);
                if (msg == null || msg instanceof CallMessage) return;

                String peerId = msg.getPeerId();
                updateMessageState(peerId, packetID, 3);
            });
        }

        @Override
        public void composingNotification(Jid from, String packetID) {
           // Group room JIDs start with "group_" and carry the typing member in the resource. For
           // example, from "group_7@room/bob@host" the resource "bob@host" gives "bob". Nothing is
           // posted when that is the current user, so the user's own typing echo is dropped.
           String peerId = from.asUnescapedString();
           String peerIdExt = from.asUnescapedString().split("@")[0];
           if(peerId.startsWith("group_")){
           String userId = AppPreferences.getCurrentUser(DROTRApp.getAppContext());
               Resourcepart senderPart = from.getResourceOrNull();
               if(senderPart != null) {
                   String jidPart = senderPart.toString().split("@")[0];
                   if(!userId.equals(jidPart))
                       EventBus.getDefault().post(new StartComposingEvent(false, null, jidPart, peerIdExt));
               }
           } else {
               EventBus.getDefault().post(new StartComposingEvent(false, null, peerIdExt));
           }
        }

        // Unlike the delivered and displayed callbacks, this writes state 1 directly on the
        // listener's thread instead of through the state executor.
        @Override
        public void offlineNotification(Jid from, String packetID) {
            String peerId = from.asUnescapedString().split("@")[0];
            updateMessageState(peerId, packetID, 1);
        }

        @Override
        public void cancelledNotification(Jid from, String packetID) {
        }
    };

    /**
     * Only stanzas carrying at least one of the six listed extensions (messaging, sticker,
     * auto-reply, MUC light affiliations, external notifications, share-contact) reach
     * offlineChatMessagesListener. Any exception while reading or casting an extension makes the
     * filter reject the stanza, because extension is still false.
     */
    private final StanzaFilter offlineChatMessagesPacketFilter = stanza -> {
        boolean extension = false;
        try {
            MessagingExtensions messagingExtension = (MessagingExtensions) stanza.getExtension("x", "drotr:messaging:extension");
            MessagingStickerExtensions messagingStickerExtension = (MessagingStickerExtensions) stanza.getExtension("x", "drotr:messaging:extension:sticker");
            AutoReplyExtension autoReplyExtension = (AutoReplyExtension) stanza.getExtension("x", "drotr:extensions:autoresponder");
            MUCLightElements.AffiliationsChangeExtension mucExtension = (MUCLightElements.AffiliationsChangeExtension) stanza.getExtension("x", "urn:xmpp:muclight:0#affiliations");
            ServiceNotificationExtensions serviceExtension = (ServiceNotificationExtensions) stanza.getExtension("x", "drotr:external:notifications");
            SendContactExtension sendContactExtension = (SendContactExtension) stanza.getExtension("x", "drotr:extensions:share-contact");

            return messagingExtension != null || messagingStickerExtension != null || mucExtension != null
                    || autoReplyExtension != null || serviceExtension != null || sendContactExtension != null;
        } catch (Exception e) {
            return extension;
        }
    };

    /**
     * The whole pipeline for an accepted stanza runs on PushExecutor's executor, so the connection
     * thread is not held. In order it drops duplicates, resolves the sender, makes sure the user
     * or room exists, stores a typed message, posts NewChatMessage, then either sends a displayed
     * receipt or shows a notification.
     */
    private final PacketListener offlineChatMessagesListener = new PacketListener() {
        @Override
        public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
            PushExecutor.getExecutor().execute(() -> {
                Log.e(TAG, "receive xmpp message: " + stanza.getStanzaId());

                final Message message = (Message) stanza;

                final String packetID = message.getPacketID();
                final String peerId = message.getFrom().asUnescapedString().split("@")[0];

                // A packet id that is already stored means the server delivered it again. The
                // delivery receipt is repeated, but nothing is stored, announced or notified a
                // second time.
                if (MessageRepository.INSTANCE.hasMessage(packetID)) {
                    notifyMessageDelivered(peerId, packetID);
                    return;
                }

                String userId = AppPreferences.getCurrentUser(DROTRApp.getAppContext());
                MessagingExtensions extension = (MessagingExtensions) stanza.getExtension("x", "drotr:messaging:extension");
                MessagingStickerExtensions messagingStickerExtension = (MessagingStickerExtensions) stanza.getExtension("x", "drotr:messaging:extension:sticker");
                AutoReplyExtension autoReplyExtension = (AutoReplyExtension) stanza.getExtension("x", "drotr:extensions:autoresponder");
                MUCLightElements.AffiliationsChangeExtension mucExtension = (MUCLightElements.AffiliationsChangeExtension) stanza.getExtension("x", "urn:xmpp:muclight:0#affiliations");
                ServiceNotificationExtensions serviceExtension = (ServiceNotificationExtensions) stanza.getExtension("x", "drotr:external:notifications");
                SendContactExtension sendContactExtension = (SendContactExtension) stanza.getExtension("x", "drotr:extensions:share-contact");

                // The contact identifier is read only when the messaging extension carries a type.
                // It is later used to build a stub user for senders without a name.
                String serviceMessageType = extension != null ? extension.getType() : null;
                String contactJid = serviceMessageType != null ? extension.getContactIdent() : null;

                boolean isAutoReply = autoReplyExtension != null;
                // For affiliation changes the sender is the room itself, in groupchat it is the
                // localpart of the resource, and otherwise it is the peer. For example, a
                // groupchat from "group_7@room/carol@host" gives sender "carol".
                String sender = mucExtension != null ? peerId : "";

                if (sender.isEmpty()) {
                    if (message.getType() == Message.Type.groupchat) {
                        sender = stanza.getFrom().getResourceOrEmpty().toString().split("@")[0];
                    } else {
                        sender = peerId;
                    }
                }

                // A delay element carries the original send time of stanzas held while offline.
                // Messages delivered live are stamped with the current time instead.
                final DelayInformation inf = (DelayInformation) stanza.getExtension("delay", "urn:xmpp:delay");

                Date date = null;
                if (inf != null) {
                    date = inf.getStamp();
                } else {
                    date = new Date();
                }

                // Set only in the text branch, when the message comes from the peer of the active
                // call. It then suppresses both the displayed receipt and the notification.
                boolean forceIgnore = false;

                // For group rooms this bare User only carries the sender id. It is never looked up
                // or stored.
                User peer = new User(sender);
                if (!peerId.startsWith("group_")) {

                    // An unknown one-to-one sender is fetched, or replaced by a stub when a
                    // contact JID exists but no name does. It is set to state 1 and kept out of
                    // the roster if it is a service contact, added to it otherwise, and given a
                    // dialog before UsersDataChanged is posted. Any failure here is only printed,
                    // and the message is still stored below.
                    peer = UserRepository.INSTANCE.getUserById(sender);
                    if (peer == null) {
                        try {
                            peer = mUsersManager.getExternalUser(sender);

                            if (contactJid != null && peer.getName() == null) {
                                peer = mUsersManager.getNewStubUser(sender, contactJid);
                            }

                            peer.setState(1);

                            if (serviceExtension != null) {
                                peer.setServiceContact(true);
                                mUsersManager.deleteFromRoster(sender);
                            } else mUsersManager.addUserToRoster(sender);

                            mUsersManager.addUserAndCreateDialog(peer);
                            EventBus.getDefault().post(new UsersDataChanged(false, null, sender, true));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        // For a known sender the room is ensured, and the state and service flag
                        // are written only when they differ. rowsUpdated counts the writes that
                        // changed a row, so UsersDataChanged is posted only if something actually
                        // changed.
                        ChatRoomRepository.INSTANCE.addRoom(new ChatRoom("ONE_TO_ONE"), peer.getUserId());
                        int rowsUpdated = 0;
                        if (peer.getState() != 1) {
                            if (mUsersManager.updateUserState(sender, 1) > 0) {
                                rowsUpdated++;
                            }
                        }

                        if (serviceExtension != null) {
                            if (mUsersManager.setUserAsService(sender, true) > 0) {
                                rowsUpdated++;
                            }
                        }

                        if (rowsUpdated != 0) {
                            EventBus.getDefault().post(new UsersDataChanged(false, null, sender, true));
                        }
                    }
                } else {
                    // Group messages only need the conference room to exist, so no user lookup is
                    // done.
                    mRoomManager.createConferenceChatRoom(peerId);
                }


                // This is the text handed to NewChatMessage. Contact and service branches set it
                // to null, and affiliation changes leave it empty.
                String addedMessageBody = "";
                // Extensions are checked before the body markers, so a stanza with a share-contact
                // or notification extension is stored as that kind whatever its body says. The
                // body markers "location", "file" and "sticker" are accepted either raw or
                // Base64-encoded.
                if (sendContactExtension != null) {
                    SendContactMessage shareMessage = PushExecutor.newTask()
                            .createContactMessage(peerId, sender, userId, date, message, sendContactExtension);
                    shareMessage.setType(23);
                    MessageRepository.INSTANCE.saveMessage(shareMessage, true);
                    addedMessageBody = null;

                } else if (serviceExtension != null) {
                    NotificationMessage notificationMessage = PushExecutor.newTask()
                            .createNotificationMessage(peerId, sender, userId, date, message, serviceExtension);
                    notificationMessage.setType(22);
                    // The sender of an external notification is also marked hidden in the user
                    // repository.
                    UserRepository.INSTANCE.setUserHidden(sender, true);
                    MessageRepository.INSTANCE.saveMessage(notificationMessage, true);
                    addedMessageBody = null;

                } else if (mucExtension != null) {
                    // Every affected JID in the change is handed to the room manager with its
                    // affiliation name, and all of them share this stanza's packet id and date.
                    HashMap<Jid, MUCLightAffiliation> affiliations = mucExtension.getAffiliations();
                    for (Jid jid : affiliations.keySet()) {
                        mRoomManager.processAffiliationMessage(affiliations.get(jid).name(), jid, sender, peerId, packetID, date);
                    }
                } else if (message.getBody().equals("location") || AppUtils.decodeBase64(message.getBody()).equals("location")) {
                    LocationMessage locationMessage = PushExecutor.newTask()
                            .createLocationMessage(peerId, sender, userId, packetID, date, extension);

                    locationMessage.setType(10);
                    MessageRepository.INSTANCE.saveMessage(locationMessage, true);
                    addedMessageBody = "location";

                } else if (message.getBody().equals("file") || AppUtils.decodeBase64(message.getBody()).equals("file")) {
                    FileMessage fileMessage = PushExecutor.newTask()
                            .createFileMessage(peerId, sender, userId, packetID, extension);

                    // Image names are stored as type 7 and any other file as type 2. Audio files
                    // also post DownloadFileInfo, so the voice message is fetched without waiting
                    // for the user.
                    boolean isAudio = FileUtils.isAudioMessageFile(fileMessage.getFileName());

                    if (MediaType.fromFileName(fileMessage.getFileName()) == MediaType.Image) {
                        fileMessage.setType(7);
                    } else {
                        fileMessage.setType(2);
                    }
                    MessageRepository.INSTANCE.saveMessage(fileMessage, true);
                    addedMessageBody = "file";

                    if(isAudio) {
                        EventBus.getDefault().post(new DownloadFileInfo(peerId, fileMessage.getPacketId(), fileMessage.getFilePath(), fileMessage.getFileSize()));
                    }
                } else if (serviceMessageType != null && "new_contact".equals(serviceMessageType)) {
                    addedMessageBody = getServiceMessageText(16, peer);
                    handleServiceMessage(packetID, peerId, sender, userId, addedMessageBody, 16);
                } else if (message.getBody().equals("sticker") || AppUtils.decodeBase64(message.getBody()).equals("sticker")) {
                    StickerMessage stickerMsg = PushExecutor.newTask()
                            .createStickerMessage(peerId, sender, userId, packetID, date, messagingStickerExtension);

                    stickerMsg.setType(17);

                    MessageRepository.INSTANCE.saveMessage(stickerMsg, true);
                    addedMessageBody = "sticker";

                } else {
                    // The text that follows in the event, and that the call speaks aloud, is the
                    // translated text, not the original.
                    TextMessage msg = PushExecutor.newTask()
                            .createTextMessage(peerId, sender, userId, packetID, date, message, isAutoReply, autoReplyExtension, extension);

                    addedMessageBody = msg.getTranslatedText();

                    msg.setType(1);

                    // During an active call with this peer, the text is stored as already
                    // displayed with state 3 and spoken through the call manager. saveMessage gets
                    // false here, whereas every other incoming branch passes true.
                    if (CallsManager.isCallActive && CallsManager_.getInstance_(DROTRApp.getAppContext()).getCurrentContactLogin().equals(peerId)) {
                        forceIgnore = true;
                        msg.setDisplayed(1);
                        msg.setState(3);
                        CallsManager_.getInstance_(DROTRApp.getAppContext()).synthesizeNewMessage(sender, addedMessageBody);
                    }

                    MessageRepository.INSTANCE.saveMessage(msg, !forceIgnore);
                }

                // Posted for every branch, including affiliation changes, so the chat list
                // refreshes even when no visible message was added.
                NewChatMessage event = new NewChatMessage(peerId, false, null, false, addedMessageBody, sender, packetID);
                EventBus.getDefault().post(event);

                // The preferences record which peer each screen is showing, for example the peer
                // of CallActivity and the peer open in ChatActivity.
                String visibleChats = AppPreferences.getVisibleExtra(DROTRApp.getAppContext(), "CallActivity");
                String visibleExtra = AppPreferences.getVisibleExtra(DROTRApp.getAppContext(), "ChatActivity");

                boolean chatInForeground = AppPreferences.isVisible(DROTRApp.getAppContext(), "ChatActivity");
                ActivityManager am = (ActivityManager) DROTRApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

                boolean visibleChatActivity = false;
                boolean visibleMainActivity = false;
                boolean visibleCallActivity = false;

                // The class name of the first running task's top activity decides which screen
                // counts as visible. On newer Android versions getRunningTasks reports only the
                // app's own tasks, and that is all these comparisons need; with no task (only the
                // service running) no screen is visible.
                if (am != null && !am.getRunningTasks(1).isEmpty()) {
                    ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                    visibleChatActivity = "com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity".equals(cn.getClassName());
                    visibleMainActivity = "com.jalranex.droidtranslator.presentation.ui.activities.MainActivity".equals(cn.getClassName());
                    visibleCallActivity = "com.jalranex.droidtranslator.presentation.ui.activities.CallActivity".equals(cn.getClassName());
                }

                // A displayed receipt is sent right away only when the app is in the foreground
                // and the open chat screen shows this very peer, or when the call path already
                // handled the message. A failure is only printed.
                if (forceIgnore || (DROTRApp.inForeground && chatInForeground && visibleChatActivity && peerId.equals(visibleExtra))) {
                    try {
                        notifyMessageDisplayed(peerId, packetID);
                    } catch (XmppStringprepException | StreamManagementException.StreamManagementNotEnabledException | SmackException.NotConnectedException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // No notification is shown when the main screen is in front, when the open chat
                // shows this peer, when the call screen is for this peer, or after forceIgnore.
                if (forceIgnore ||
                        ((visibleMainActivity && DROTRApp.inForeground)
                                || (chatInForeground && visibleChatActivity && peerId.equals(visibleExtra) && DROTRApp.inForeground) ||
                                (visibleCallActivity && peerId.equals(visibleChats)))) {
                    return;
                }

                // Affiliation changes produce a group push instead of a message notification.
                // Other messages rebuild the notification from every message getAllMessages
                // returns, together with their rooms.
                if (mucExtension != null) {
                    handleAffiliationsChanges(peerId, mucExtension);
                } else {
                    try {
                        List<AbstractMessage> messageList = MessageRepository.INSTANCE.getAllMessages();
                        Set<ChatRoom> rooms = new HashSet<>();
                        for(AbstractMessage msg : messageList){
                            ChatRoom room = ChatRoomRepository.INSTANCE.findRoom(msg.getPeerId(), false);
                            rooms.add(room);
                        }
                        notificationHelper.showMessagesNotification(messageList, rooms);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Sitting in finally, the badge is refreshed even when building the
                        // notification throws.
                        BadgeHelper.setBadgeCount(DROTRApp.getAppContext(), ChatRoomRepository.INSTANCE.getUnreadCount());
                    }
                }
            });
        }
    };

    /**
     * Runs on an EventBus background thread and then moves onto the state executor, so it stays in
     * order with incoming receipts. The unread count is refreshed only when the state write
     * changed a row. Peers get a displayed receipt only for incoming messages.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void updateMessageDisplayedState(MessageWasDisplayed messageWasDisplayed) {

        mUpdateMessageStateExecutor.execute(() -> {
            if (MessageRepository.INSTANCE.updateMessageState(messageWasDisplayed.getPacketId(), 1) > 0) {
                updateMessagesCountOnUi();
            }
            if(! messageWasDisplayed.isOut()){
                try {
                    notifyMessageDisplayed(messageWasDisplayed.getPeerId(), messageWasDisplayed.getPacketId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Must run against a live connection: it binds the message-event manager and the stanza
     * listener to the connection current at call time. Each call registers the same listener
     * objects again on that connection.
     */
    private void initInternal() {
        Log.e(TAG, "init internal()");
        mMessageEventManager = MessageEventManager.getInstanceFor(mConnectionManager.getConnection());
        mMessageEventManager.addMessageEventRequestListener(defaultMessageEventRequestListener);
        mMessageEventManager.addMessageEventNotificationListener(messageEventNotificationListener);

        mConnectionManager.getConnection().addPacketListener(offlineChatMessagesListener, offlineChatMessagesPacketFilter);
    }

    /**
     * Runs only for "group_" rooms that have a stored type, which is used as the title. Only
     * members with a known account number are listed. If none are found, no push is shown.
     */
    private void handleAffiliationsChanges(String peerId, MUCLightElements.AffiliationsChangeExtension mucExtension) {
        if (peerId.startsWith("group_")) {
            String title = ChatRoomRepository.INSTANCE.getRoomType(peerId);
            List<AffectedUser> users = new ArrayList<>();
            String sender;
            Date date = new Date();
            if (title != null) {
                for (Map.Entry<Jid, MUCLightAffiliation> entry : mucExtension.getAffiliations().entrySet()) {
                    sender = entry.getKey().asUnescapedString().split("@")[0];
                    String phone = UserRepository.INSTANCE.getUserAccount(sender);
                    if (phone != null) {
                        AffectedUser user = new AffectedUser(sender, entry.getValue().name(), phone);
                        users.add(user);
                    }
                }

                if (!users.isEmpty()) {
                    GroupPushInfo pushInfo = new GroupPushInfo(peerId, title, peerId, title, Type.PRESENCE);
                    pushInfo.setAffectedUsers(users);
                    notificationHelper.showGroupPushNotification(pushInfo);
                }
            }
        }
    }

    /**
     * Stored as incoming with state 2, dated now rather than with the stanza's delay stamp, with
     * the packet id taken from the stanza.
     */
    private void handleServiceMessage(String id, String peerId, String peer, String user, String body, int messageType) {
        ServiceMessage message = new ServiceMessage(body, messageType);
        message.setSender(peer);
        message.setReceiver(user);
        message.setDirection(AbstractMessage.Direction.Incoming);
        message.setState(2);
        message.setPacketId(id);
        message.setDate(new Date());
        message.setPeerId(peerId);
        message.setType(messageType);

        MessageRepository.INSTANCE.saveMessage(message, true);
    }

    /**
     * Only type 16 has a localized text, formatted with the user's name. Any other type gets the
     * fixed fallback.
     */
    private String getServiceMessageText(int messageType, User details) {
        switch (messageType) {
            case 16:
                return String.format(DROTRApp.getAppContext().getString(R.string.format_joined_drotr), details.getName());
            default:
                return "Service message";
        }
    }

    /**
     * Sends the app's invisible presence stanza. With no connection nothing is sent, and send
     * errors are only printed.
     */
    public void sendUnavailableStatePacket(){
        try{
            if (mConnectionManager != null && mConnectionManager.getConnection() != null) {
                InvisiblePresence p = new InvisiblePresence();
                mConnectionManager.getConnection().sendStanza(p);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The counterpart of sendUnavailableStatePacket: it sends a plain available presence, and
     * errors are only printed.
     */
    public void sendAvailableStatePacket(){
        try{
            if (mConnectionManager != null && mConnectionManager.getConnection() != null) {
                Presence presence = new Presence(Presence.Type.available);
                mConnectionManager.getConnection().sendStanza(presence);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Chooses the transport from the peer id. "group_" ids go through the multi-user chat for the
     * room JID, and any other id opens a one-to-one chat. With no connection the stanza is dropped
     * without an error.
     */
    private void sendMessageInternal(Message xmppMessage, String peerId) throws XmppStringprepException, SmackException.NotConnectedException, InterruptedException {
        if (mConnectionManager != null && mConnectionManager.getConnection() != null) {
            if (peerId.startsWith("group_")) {
                MultiUserChatManager
                        .getInstanceFor(mConnectionManager.getConnection())
                        .getMultiUserChat(JidCreate.entityBareFrom(JidUtils.toJid(peerId))).sendMessage(xmppMessage);
            } else {
                ChatManager
                        .getInstanceFor(mConnectionManager.getConnection())
                        .createChat(JidCreate.entityBareFrom(JidUtils.toJid(peerId)), null).sendMessage(xmppMessage);
            }
        }
    }

    /**
     * The call is asynchronous, so the caller returns before the outcome is known. Success needs
     * an HTTP success, a non-null body and the body's own success flag, which leads to state 1.
     * Anything else writes -99. Only a transport failure (onFailure) also starts a resend pass.
     */
    private void sendMessageRequest(AbstractMessageRequest message) {
        Call<MessageResponse> sendMessage = mApiService.sendMessage(message);
        sendMessage.enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response.body() + "]");
                // The peer id is the localpart of the request's recipient, for example "bob@host"
                // gives "bob".
                String peerId = message.getTo().split("@")[0];

                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    if (message instanceof TextMessageRequest) {
                        // For text, a translation returned by the server is stored and pushed to
                        // the UI only when it differs from the sent text, so an untranslated echo
                        // changes nothing.
                        String translation = response.body().getTranslation();
                        if (translation != null) {
                            String original = ((TextMessageRequest) message).getMessage();
                            if (!translation.equals(original)) {
                                MessageRepository.INSTANCE.updateTranslatedText(message.getId(), translation);
                                EventBus.getDefault().post(new UpdateMessageTranslatingText(message.getId(), peerId, translation, null, null));
                            }
                        }
                    }
                    updateMessageState(peerId, message.getId(), 1);
                } else {
                    updateMessageState(peerId, message.getId(), -99);
                }
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                Log.e(TAG, "onFailure() called with: call = [" + call + "], t = [" + t.getMessage() + "]");
                t.printStackTrace();
                updateMessageState(message.getTo().split("@")[0], message.getId(), -99);
                resendFailedMessagesQuickly();
            }
        });
    }

    /**
     * The receiver id is turned into a full JID here. Each of these send helpers only builds a
     * request and queues it.
     */
    private void sendTextMessageInternal(String receiver, String packetId, String message) throws Exception {
        TextMessageRequest request = new TextMessageRequest(packetId, JidUtils.toJid(receiver), message);
        sendMessageRequest(request);
    }

    private void sendLocationInternal(String receiver, String packetId, double latitude,
            double longitude, Date date, String address) throws Exception {
        // Coordinates are sent as their decimal strings. String.valueOf turns a null address into
        // the text "null".
        LocationMessageRequest request = new LocationMessageRequest(packetId,
                JidUtils.toJid(receiver), String.valueOf(latitude), String.valueOf(longitude), String.valueOf(address));
        sendMessageRequest(request);
    }

    private void sendStickerInternal(String receiver, StickerMessage message, String packetId) throws Exception {
        // The free flag goes over the wire as 1 or 0.
        StickerMessageRequest request = new StickerMessageRequest(packetId, JidUtils.toJid(receiver),
                message.getBoxName(), message.getAuthor(), message.getStickerId(), message.getPrice(), message.isFree() ? 1 : 0);
        sendMessageRequest(request);
    }

    /**
     * Shared contacts use their own endpoint and response type, but states are handled the same
     * way: 1 on success, -99 otherwise, and a resend pass after a transport failure.
     */
    private void sendContactMessageInternal(SendContactMessage contactMessage) throws Exception {
        SharedUserRequest shareMessage = new SharedUserRequest(contactMessage.getPacketId(),
                JidUtils.toJid(contactMessage.getPeerId()), contactMessage.getName(), contactMessage.getContactJid(),
                contactMessage.getEmails(), contactMessage.getPhones());

        Call<ServiceResponse> sendMessage = mApiService.shareContact(shareMessage);
        sendMessage.enqueue(new Callback<ServiceResponse>() {
            @Override
            public void onResponse(Call<ServiceResponse> call, Response<ServiceResponse> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response.body() + "]");
                String peerId = shareMessage.getTo().split("@")[0];

                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    updateMessageState(peerId, contactMessage.getPacketId(), 1);
                } else {
                    updateMessageState(peerId, contactMessage.getPacketId(), -99);
                }
            }

            @Override
            public void onFailure(Call<ServiceResponse> call, Throwable t) {
                Log.e(TAG, "onFailure() called with: call = [" + call + "], t = [" + t.getMessage() + "]");
                t.printStackTrace();
                updateMessageState(contactMessage.getPeerId().split("@")[0], contactMessage.getPacketId(), -99);
                resendFailedMessagesQuickly();
            }
        });
    }


    /**
     * The packet id doubles as the upload key and as the file id in the request. Progress is
     * reported as state 0 with a fraction, and completion writes progress 1 before the REST
     * message goes out. On error the state becomes -99, and a resume is requested only when
     * withResending is true.
     */
    private void sendFileInternal(final String peerId, final String fileId, final File file,
                                  final boolean withResending) {
        S3TransferHelper.INSTANCE.upload2(fileId, file, new FileTransferListener() {

            @Override
            public void onProgress(float progress) {
                updateFileState(peerId, fileId, 0, progress);
            }

            @Override
            public void onCompleted() {
                updateFileState(peerId, fileId, 0, 1f);

                FileMessageRequest fileMessage = new FileMessageRequest(fileId, JidUtils.toJid(peerId), fileId,
                        file.getName(), String.valueOf(file.length()));
                sendMessageRequest(fileMessage);
            }

            @Override
            public void onError(int id, Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                }
                updateMessageState(peerId, fileId, -99);
                if (withResending) {
                    S3TransferHelper.INSTANCE.resumeTransfer(id);
                }
            }
        });
    }

    private void sendFileInternalWithExecutor(final String peerId, final String fileId, final String filePath,
                                              final boolean withResending) {
        // The File is created on the executor thread, and uploads queue behind one another.
        mSingleThreadSendFileExecutor.execute(() -> sendFileInternal(peerId, fileId, new File(filePath), withResending));
    }

    /**
     * Every public send method follows the same steps: add to the roster on a best-effort basis,
     * build the outgoing message with state 0 when the network is up and -99 otherwise, save it,
     * post NewChatMessage, then call the API. Any exception marks the message -99, starts a resend
     * pass and is rethrown to the caller.
     */
    public void sendSticker(String peerId, String receiver, int stickerPosition, String author, String boxName,
                            int stickerId, boolean free, int price) throws Exception {

        // A random UUID serves as both the local key and the server-side id of the message.
        String packetId = UUID.randomUUID().toString();

        StickerMessage sticker = new StickerMessage();
        sticker.setPacketId(packetId);

        try {
            mUsersManager.addUserToRosterIfNeed(receiver);
        } catch (Exception e) {
        }

        try {
            boolean connected = NetworkUtils.isNetworkAvailable();

            sticker.setSender(peerId);
            sticker.setReceiver(receiver);
            sticker.setDate(new Date());
            sticker.setDirection(AbstractMessage.Direction.Outgoing);
            sticker.setState(connected ? 0 : -99);
            sticker.setDisplayed(1);
            sticker.setAuthor(author);
            sticker.setStickerId(stickerId);
            sticker.setBoxName(boxName);
            sticker.setFree(free);
            sticker.setPrice(price);
            sticker.setType(18);

            // Making sure a one-to-one room exists before saving lets the new message show up in
            // the chat list.
            ChatRoomRepository.INSTANCE.addRoom(new ChatRoom("ONE_TO_ONE"), receiver);
            sticker.setPeerId(receiver);
            MessageRepository.INSTANCE.saveMessage(sticker, false);

            NewChatMessage event = new NewChatMessage(receiver, false, null, true, "Sticker", peerId, packetId);
            EventBus.getDefault().post(event);

            sendStickerInternal(receiver, sticker, packetId);

        } catch (Exception e) {
            updateMessageState(receiver, packetId, -99);
            resendFailedMessagesQuickly();
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Unlike the other senders, nothing here is wrapped in a failure handler. The state is always
     * 0, and the upload runs later on the file executor with resume-on-error enabled.
     */
    public void sendFile(String peerId, String receiver, String fileName, int messageType) throws Exception {

        FileMessage file = new FileMessage();

        try {
            mUsersManager.addUserToRosterIfNeed(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        File fileSource = new File(fileName);

        file.setSender(peerId);
        file.setReceiver(receiver);
        file.setDate(new Date());
        file.setDirection(AbstractMessage.Direction.Outgoing);
        file.setPacketId(UUID.randomUUID().toString());
        file.setState(0);
        file.setDisplayed(1);
        file.setFileName(fileSource.getName());
        file.setFilePath(fileName);
        file.setFileSize(Integer.parseInt(String.valueOf(fileSource.length())));
        
        // Only message types 2 and 5 store a file-type extension, taken from the file name.
        if (messageType == 2 || messageType == 5) {
            FileType type = FileType.resolver.fromFileName(fileSource.getName());
            file.setExtension(type.name());
        }
        file.setType(messageType);

        ChatRoomRepository.INSTANCE.addRoom(new ChatRoom("ONE_TO_ONE"), receiver);
        file.setPeerId(receiver);
        MessageRepository.INSTANCE.saveMessage(file, false);

        NewChatMessage event = new NewChatMessage(receiver, false, null, true, "File", peerId, file.getPacketId());
        EventBus.getDefault().post(event);

        sendFileInternalWithExecutor(file.getReceiver(), file.getPacketId(), file.getFilePath(), true);
    }

    /**
     * Same steps as sendSticker. The stored message is type 11, and the UI event text is
     * "location".
     */
    public void sendLocation(String peerId, String receiver, String address, double latitude, double longitude) throws Exception {
        String packetId = UUID.randomUUID().toString();
        try {
            mUsersManager.addUserToRosterIfNeed(receiver);
        } catch (Exception e) {
        }

        try {
            boolean connected = NetworkUtils.isNetworkAvailable();

            LocationMessage location = new LocationMessage();

            location.setSender(peerId);
            location.setReceiver(receiver);
            location.setDate(new Date());
            location.setDirection(AbstractMessage.Direction.Outgoing);
            location.setPacketId(packetId);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAddress(address);
            location.setState(connected ? 0 : -99);
            location.setDisplayed(1);
            location.setPeerId(receiver);
            location.setType(11);

            ChatRoomRepository.INSTANCE.addRoom(new ChatRoom("ONE_TO_ONE"), receiver);
            MessageRepository.INSTANCE.saveMessage(location, false);

            NewChatMessage event = new NewChatMessage(receiver, false, null, true, "location", peerId, packetId);
            EventBus.getDefault().post(event);

            sendLocationInternal(location.getReceiver(), location.getPacketId(), location.getLatitude(),
                    location.getLongitude(), location.getDate(), address);
        } catch (Exception e) {
            updateMessageState(receiver, packetId, -99);
            resendFailedMessagesQuickly();
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The recipient comes from the request itself. The shared name, JID, emails and phones are
     * copied into a stored message of type 24 before sending.
     */
    public void sendContactMessage(String peerId, SharedUserRequest request) throws Exception {
        String packetId = UUID.randomUUID().toString();
        try {
            mUsersManager.addUserToRosterIfNeed(request.getTo());
        } catch (Exception e) {
        }

        try {
            boolean connected = NetworkUtils.isNetworkAvailable();
            ChatRoomRepository.INSTANCE.addRoom(new ChatRoom("ONE_TO_ONE"), request.getTo());

            Date date = new Date();

            SendContactMessage contactMessage = new SendContactMessage();

            contactMessage.setSender(peerId);
            contactMessage.setReceiver(request.getTo());
            contactMessage.setName(request.getName());
            contactMessage.setContactJid(request.getContactJid());
            contactMessage.setEmails(request.getEmail());
            contactMessage.setPhones(request.getTel());
            contactMessage.setDirection(AbstractMessage.Direction.Outgoing);
            contactMessage.setDate(date);
            contactMessage.setState(connected ? 0 : -99);
            contactMessage.setDisplayed(1);
            contactMessage.setPacketId(packetId);
            contactMessage.setPeerId(request.getTo());

            contactMessage.setType(24);
            MessageRepository.INSTANCE.saveMessage(contactMessage, false);

            NewChatMessage event = new NewChatMessage(request.getTo(), false, null, true,
                    "Contact", peerId, packetId);
            EventBus.getDefault().post(event);

            sendContactMessageInternal(contactMessage);
        } catch (Exception e) {
            updateMessageState(request.getTo(), packetId, -99);
            resendFailedMessagesQuickly();
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Outgoing text is stored as type 4 with the original text and no translation yet. A
     * translation arrives later through sendMessageRequest.
     */
    public void sendChatMessage(String peerId, String receiver, String message) throws Exception {

        final String packetId = UUID.randomUUID().toString();

        try {
            mUsersManager.addUserToRosterIfNeed(receiver);
        } catch (Exception e) {
        }

        try {
            boolean connected = NetworkUtils.isNetworkAvailable();
            final TextMessage chatMessage;

            ChatRoomRepository.INSTANCE.addRoom(new ChatRoom("ONE_TO_ONE"), receiver);

            Date date = new Date();

            chatMessage = new TextMessage();

            chatMessage.setSender(peerId);
            chatMessage.setReceiver(receiver);

            chatMessage.setOriginalText(message);

            chatMessage.setDirection(AbstractMessage.Direction.Outgoing);
            chatMessage.setDate(date);
            chatMessage.setState(connected ? 0 : -99);
            chatMessage.setDisplayed(1);
            chatMessage.setPacketId(packetId);
            chatMessage.setPeerId(receiver);

            chatMessage.setType(4);

            // The first URL found becomes the link preview target. Messages without one get the
            // "NONE_URL" marker instead of null.
            if (AppUtils.isUrl(message)) {
                String url = AppUtils.extractUrl(message);
                if (url != null) {
                    chatMessage.setLinkPreviewUrl(url);
                } else {
                    chatMessage.setLinkPreviewUrl("NONE_URL");
                }
            } else {
                chatMessage.setLinkPreviewUrl("NONE_URL");
            }

            MessageRepository.INSTANCE.saveMessage(chatMessage, false);

            NewChatMessage event = new NewChatMessage(receiver, false, null, true, chatMessage.getMessage(), peerId, packetId);
            EventBus.getDefault().post(event);

            sendTextMessageInternal(chatMessage.getReceiver(), chatMessage.getPacketId(), chatMessage.getMessage());

        } catch (Exception e) {
            updateMessageState(receiver, packetId, -99);
            resendFailedMessagesQuickly();
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Retries with the current user's id from preferences. The send paths call it after a failure.
     */
    public void resendFailedMessagesQuickly() {
        String receiver = AppPreferences.getCurrentUser(DROTRApp.getAppContext());
        resendFailedMessages(receiver);
    }

    /**
     * Sends an XMPP composing event to the peer, with the same fresh id used for the stanza and
     * the event.
     */
    public void startComposeReply(String originFullUser) throws SmackException.NotConnectedException, XmppStringprepException, InterruptedException {
        Message message = new Message(JidCreate.from(JidUtils.toJid(originFullUser)));
        String stanzaId = UUID.randomUUID().toString();

        message.setStanzaId(stanzaId);

        MessageEvent messageEvent = new MessageEvent();
        messageEvent.setComposing(true);
        messageEvent.setStanzaId(stanzaId);
        message.addExtension(messageEvent);

        sendMessageInternal(message, originFullUser);
    }

    /**
     * The local state is set to 3 before sending, so the UI updates even if sending throws. The
     * stanza gets a new id, while the event points at the packet id of the message being
     * acknowledged.
     */
    private void notifyMessageDisplayed(String receiver, final String packetId) throws SmackException.NotConnectedException,
            XmppStringprepException, InterruptedException, org.jivesoftware.smack.sm.StreamManagementException.StreamManagementNotEnabledException {
        updateMessageState(receiver, packetId, 3);

        Message message = new Message(JidCreate.from(JidUtils.toJid(receiver)));
        String stanzaId = UUID.randomUUID().toString();

        message.setStanzaId(stanzaId);

        MessageEvent messageEvent = new MessageEvent();
        messageEvent.setDisplayed(true);
        messageEvent.setStanzaId(packetId);
        message.addExtension(messageEvent);

        sendMessageInternal(message, receiver);
    }

    /**
     * Asynchronous: the id is turned into a JID on the state executor, and the receipt is sent
     * there. Errors are only printed.
     */
    public void notifyMessageDelivered(String receiver, String id) {
        mUpdateMessageStateExecutor.execute(() -> {
            try {
                notifyMessageDelivered(JidCreate.from(JidUtils.toJid(receiver)), id);
            } catch (SmackException.NotConnectedException | InterruptedException | XmppStringprepException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The receipt is routed by the receiver's localpart, so sendMessageInternal decides between
     * group and one-to-one. A JID without a localpart sends nothing.
     */
    private void notifyMessageDelivered(Jid receiver, final String packetId) throws SmackException.NotConnectedException, InterruptedException {
        Message message = new Message(receiver);
        String stanzaId = UUID.randomUUID().toString();

        message.setStanzaId(stanzaId);

        MessageEvent messageEvent = new MessageEvent();
        messageEvent.setDelivered(true);
        messageEvent.setStanzaId(packetId);
        message.addExtension(messageEvent);

        try {
            Localpart jid = receiver.getLocalpartOrNull();
            if (jid != null)
                sendMessageInternal(message, jid.toString());
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * A preview is stored only when the page has at least one image and its final URL parses to a
     * host. The first image, the title, the host and autoreplyEndTime are saved, and
     * LinkPreviewChanged is posted. Crawl errors are only printed.
     */
    public void downloadLinkPreview(final String packetId, final String link, Long autoreplyEndTime) {
        TextCrawler lpl = new TextCrawler();
        try {
            lpl.makePreview(new LinkPreviewCallback() {
                @Override
                public void onPos(final SourceContent data, boolean isToCache) {
                    try {
                        String image = "NONE_IMAGE";
                        if (data.getImages() != null && !data.getImages().isEmpty()) {
                            image = data.getImages().get(0);
                            String urlString = data.getFinalUrl();
                            URL url = null;
                            try {
                                url = new URL(urlString);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                            String host = url != null ? url.getHost() : null;
                            if (host != null) {
                                MessageRepository.INSTANCE.updateLinkMessage(packetId, data.getTitle(), link, image, host, autoreplyEndTime);

                                EventBus.getDefault().post(new LinkPreviewChanged(packetId, link, data.getTitle(), image, host));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPre() {
                }
            }, link);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the peer's recent messages from last to first. Incoming messages in state 2 or 5 get a
     * displayed receipt, and incoming calls still ringing become missed calls. The badge is
     * refreshed afterwards.
     */
    public void updateChatMessagesIntent(String user, String peerId) {
        try {
            List<AbstractMessage> list = MessageRepository.INSTANCE.getRecentMessages(peerId, 0);

            // Goes from the end of the list to the start.
            for (int i = list.size() - 1; i >= 0; i--) {
                AbstractMessage message = list.get(i);
                if (message instanceof TextMessage || message instanceof LocationMessage || message instanceof FileMessage || message instanceof StickerMessage) {
                    if ((message.getState() == 2 || message.getState() == 5) && message.getDirection() == AbstractMessage.Direction.Incoming) {
                        // Each qualifying message goes through notifyMessageDisplayed, which
                        // writes state 3 locally before the receipt is sent.
                        notifyMessageDisplayed(peerId, message.getPacketId());
                    }
                } else if (message instanceof CallMessage) {
                    CallMessage callMessage = (CallMessage) message;
                    if (callMessage.getCallState() == CallMessage.CallState.Calling && callMessage.getDirection() == AbstractMessage.Direction.Incoming) {
                        // A missed call gets a duration of 0.
                        MessageRepository.INSTANCE.updateCallState(callMessage.getPacketId(), CallMessage.CallState.Missed, 0L);
                    }
                }
            }
            BadgeHelper.setBadgeCount(DROTRApp.getAppContext(), ChatRoomRepository.INSTANCE.getUnreadCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The single-message form of updateChatMessagesIntent. It does nothing for an unknown id and
     * does not refresh the badge.
     */
    public void updateChatMessageIntent(String peerId, String packetId) {
        try {
            AbstractMessage message = MessageRepository.INSTANCE.getMessageById(packetId);
            if (message != null) {
                int state = message.getState();
                if (message instanceof CallMessage) {
                    CallMessage callMessage = (CallMessage) message;
                    if (callMessage.getCallState() == CallMessage.CallState.Calling && callMessage.getDirection() == AbstractMessage.Direction.Incoming) {
                        MessageRepository.INSTANCE.updateCallState(callMessage.getPacketId(), CallMessage.CallState.Missed, 0L);
                    }
                } else if ((state == 2 || state == 5) && message.getDirection() == AbstractMessage.Direction.Incoming) {
                    notifyMessageDisplayed(peerId, message.getPacketId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Outgoing files are retried in state -99 or 0. Location, text, sticker and contact messages
     * are retried only when outgoing and in state -99. Call entries are skipped.
     */
    public void resendFailedMessages(String userId) {
        // Each resend helper checks the network again. The text, sticker, location and contact
        // helpers also re-read the stored state, so a message already moved out of -99 is skipped.
        try {
            List<AbstractMessage> list = MessageRepository.INSTANCE.getRecentMessages(null, 1);
            for (int i = 0; i < list.size(); i++) {
                AbstractMessage message = list.get(i);
                if (message instanceof CallMessage) continue;
                // Files are also retried in state 0, the state an upload keeps while in progress
                // or after it was cut off. This branch can run in the same iteration as the -99
                // checks below, which do not include FileMessage.
                if (message instanceof FileMessage && (message.getState() == -99 || message.getState() == 0) && message.getDirection() == AbstractMessage.Direction.Outgoing) {
                    resendOfflineChatMessage((FileMessage) message);
                }
                if (message.getState() == -99 && message.getDirection() == AbstractMessage.Direction.Outgoing) {
                    if (message instanceof LocationMessage) {
                        resendOfflineChatMessage((LocationMessage) message);
                    }
                    if (message instanceof TextMessage) {
                        resendOfflineChatMessage((TextMessage) message);
                    }
                    if (message instanceof StickerMessage) {
                        resendOfflineChatMessage((StickerMessage) message);
                    }
                    if (message instanceof SendContactMessage) {
                        resendOfflineChatMessage((SendContactMessage) message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the entries from getFailedCallMessages and downloads again only those that are files,
     * with downloading state 4 and finished state 5.
     */
    public void redownloadFailedFiles() {
        try {
            List<AbstractMessage> list = MessageRepository.INSTANCE.getFailedCallMessages();
            for (int i = 0; i < list.size(); i++) {
                AbstractMessage message = list.get(i);
                if (message instanceof FileMessage) {
                    FileMessage fileMessage = (FileMessage)message;
                    downloadFile(fileMessage.getPeerId(), fileMessage.getPacketId(), fileMessage.getFilePath(), fileMessage.getFileSize(), 4, 5);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Translates from the first language into the second, and stores the recognized text and its
     * translation against the packet id before returning it.
     */
    private String translateTextMessageByDefiniteLanguages(String currentUserLanguage, String languageCode, String message, String packetId) {
        String translated = GoogleTranslator.getInstance().translate(currentUserLanguage, languageCode, message);
        MessageRepository.INSTANCE.updateRecognizedText(packetId, message, translated);
        return translated;
    }

    /**
     * Does nothing offline. The upload restarts with resume-on-error off, so a second failure just
     * leaves the message at -99 for the next pass.
     */
    public void resendOfflineChatMessage(FileMessage message) {
        if (NetworkUtils.isNetworkAvailable()) {
            updateMessageState(message.getPeerId(), message.getPacketId(), 0);
            message.setDate(message.getDate());
            sendFileInternalWithExecutor(message.getReceiver(), message.getPacketId(), message.getFilePath(), false);
        }
    }

    /**
     * Re-reads the stored message so that overlapping resend passes do not send the same message
     * twice. Moving to state 0 first marks it as in flight.
     */
    public void resendOfflineChatMessage(TextMessage message) {
        try {
            if (NetworkUtils.isNetworkAvailable()) {
                TextMessage msg = (TextMessage) MessageRepository.INSTANCE.getMessageById(message.getPacketId());
                if (msg == null || msg.getState() != -99) {
                    return;
                }
                updateMessageState(message.getPeerId(), message.getPacketId(), 0);
                sendTextMessageInternal(message.getReceiver(), message.getPacketId(), message.getMessage());
            }
        } catch (Exception e) {
            updateMessageState(message.getPeerId(), message.getPacketId(), -99);
            e.printStackTrace();
        }
    }

    /**
     * Follows the same check-and-send steps as the text resend. The stored sticker fields are sent
     * again unchanged.
     */
    public void resendOfflineChatMessage(StickerMessage message) {
        try {
            if (NetworkUtils.isNetworkAvailable()) {
                StickerMessage msg = (StickerMessage) MessageRepository.INSTANCE.getMessageById(message.getPacketId());
                if (msg == null || msg.getState() != -99) {
                    return;
                }
                updateMessageState(message.getPeerId(), message.getPacketId(), 0);
                sendStickerInternal(message.getReceiver(), message, message.getPacketId());
            }
        } catch (Exception e) {
            updateMessageState(message.getPeerId(), message.getPacketId(), -99);
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps. The stored coordinates and address are sent again.
     */
    public void resendOfflineChatMessage(LocationMessage message) {
        try {
            if (NetworkUtils.isNetworkAvailable()) {
                LocationMessage msg = (LocationMessage) MessageRepository.INSTANCE.getMessageById(message.getPacketId());
                if (msg == null || msg.getState() != -99) {
                    return;
                }
                updateMessageState(message.getPeerId(), message.getPacketId(), 0);
                sendLocationInternal(message.getReceiver(), message.getPacketId(), message.getLatitude(),
                        message.getLongitude(), message.getDate(), message.getAddress());
            }
        } catch (Exception e) {
            updateMessageState(message.getPeerId(), message.getPacketId(), -99);
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps, using the share-contact endpoint.
     */
    public void resendOfflineChatMessage(SendContactMessage message) {
        try {
            if (NetworkUtils.isNetworkAvailable()) {
                SendContactMessage msg = (SendContactMessage) MessageRepository.INSTANCE.getMessageById(message.getPacketId());
                if (msg == null || msg.getState() != -99) {
                    return;
                }
                updateMessageState(message.getPeerId(), message.getPacketId(), 0);
                sendContactMessageInternal(message);
            }
        } catch (Exception e) {
            updateMessageState(message.getPeerId(), message.getPacketId(), -99);
            e.printStackTrace();
        }
    }

    /**
     * The packet id is the download key. Progress writes the caller's downloading state, an error
     * writes state 3 with no progress, and completion writes the caller's finished state with full
     * progress. Finished image files are handed to the media scanner so the gallery can show them.
     */
    public void downloadFile(final String peerId, final String packetId, final String filePath, Long fileSize, final int downloadingState, final int decryptedState) {
        S3TransferHelper.INSTANCE.download2(packetId, new File(filePath), new FileTransferListener() {
            @Override
            public void onProgress(float progress) {
                updateFileState(peerId, packetId, downloadingState, progress);
            }

            @Override
            public void onError(int id, Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                }
                updateFileState(peerId, packetId, 3, 0);
            }

            @Override
            public void onCompleted() {
                updateFileState(peerId, packetId, decryptedState, 1f);

                if (FileUtils.isImageFile(filePath)) {
                    MediaScannerConnection.scanFile(mContext, new String[]{filePath},
                            new String[]{"image/jpeg"}, null);
                }
            }
        });
    }

    /**
     * Unlike updateMessageState, this writes and posts without checking whether the state change
     * is valid, and it posts even when no row changed, so progress reaches the UI on every
     * callback.
     */
    private void updateFileState(String peerId, String messageId, int newState, double progress) {
        MessageRepository.INSTANCE.updateMessageStatus(peerId, messageId, newState);
        MessageStateChanged msg = new MessageStateChanged(peerId, false, null, messageId, newState, progress);
        EventBus.getDefault().post(msg);

    }

    /**
     * Synchronized, so the read-check-write sequence is not interleaved between threads. The event
     * is posted only when AbstractMessage.isStateChangeValid accepts the change from the stored
     * state and the update touched at least one row.
     */
    private synchronized void updateMessageState(String peerId, String messageId, int newMessageState) {
        int oldMessageState = MessageRepository.INSTANCE.getMessageState(messageId);
        boolean isStateChangeValid = AbstractMessage.isStateChangeValid(oldMessageState, newMessageState);
        if (isStateChangeValid && MessageRepository.INSTANCE.updateMessageStatus(peerId, messageId, newMessageState) > 0) {
            MessageStateChanged msg = new MessageStateChanged(peerId, false, null, messageId, newMessageState, null);
            EventBus.getDefault().post(msg);
        }
    }

    /**
     * Without network, an error event with a string resource is posted. Speech is recognised in
     * the contact's language and translated into the current user's. If the channel or either user
     * is missing, no event is posted. onError posts an event with all text
     * fields null.
     */
    public void handleVoiceMessageTranslationRequest(VoiceMessageTranslationRequest request) {
        FileMessage msg = request.getMessage();
        if(!NetworkUtils.isNetworkAvailable()) {
            EventBus.getDefault().post(new UpdateMessageTranslatingText(msg.getPacketId(), msg.getSender(), null, null, R.string.error_no_network_message));
            return;
        }
        // A gRPC channel is opened for each request.
        final ManagedChannel channel = SpeechRecognitionClient.createChannel();
        final User currentUser = UserRepository.INSTANCE.getCurrentUserDetails();
        final User contact = UserRepository.INSTANCE.getUserDetails(msg.getSender());

        if (channel != null && currentUser != null && contact != null) {
            // Audio is recognized at 16000 Hz in the contact's language.
            SpeechRecognitionClient client = new SpeechRecognitionClient(channel, 16000, contact.getLanguage(),
                    new SpeechRecognitionClient.SpeechResultCallback() {

                        @Override
                        public void onAudioRecognized(String originalResult) {
                            String translated = null;
                            if (originalResult != null) {
                                // Translation runs only when speech was recognized. Otherwise the
                                // event carries a null translation.
                                translated = translateTextMessageByDefiniteLanguages(contact.getLanguage(), currentUser.getLanguage(), originalResult, msg.getPacketId());
                            }
                            EventBus.getDefault().post(new UpdateMessageTranslatingText(msg.getPacketId(), msg.getSender(), translated, originalResult, null));
                        }

                        @Override
                        public void onError(Throwable exception) {
                            EventBus.getDefault().post(new UpdateMessageTranslatingText(msg.getPacketId(), msg.getSender(), null, null, null));
                        }
                    });

            // Recognition reads the voice file from the path stored on the message.
            client.recognize(request.getMessage().getFilePath());
        } else if (channel != null) {
            // When either user is missing, the channel opened above is shut down, because no
            // client will use it.
            channel.shutdown();
        }
    }
}
