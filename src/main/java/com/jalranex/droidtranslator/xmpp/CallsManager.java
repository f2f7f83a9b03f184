/*
 * Runs one-to-one voice and video calls by pairing XMPP multi-user chat rooms with a WebRTC peer
 * connection. An incoming call arrives as a room invitation whose reason carries the call type. An
 * outgoing call creates a room and invites the peer, and the peer's room presence counts as
 * acceptance, after which the caller grants admin and creates the WebRTC offer. Session
 * descriptions and ICE candidates travel as custom IQ stanzas filtered to the current peer, and
 * hold state travels as a message extension. Call state sits in static flags and instance fields
 * shared by EventBus handlers, Smack listener threads, an executor and a timer; teardown paths
 * reset them and record the call outcome in the message repository.
 */
package com.jalranex.droidtranslator.xmpp;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.call.AudioDeviceManager;
import com.jalranex.droidtranslator.call.PeerConnectionManager;
import com.jalranex.droidtranslator.callbacks.NetworkListener;
import com.jalranex.droidtranslator.data.account.CallRepository;
import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.data.account.MessageRepository;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.CallMessage;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.chat_rooms.AcceptChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.ChatCreated;
import com.jalranex.droidtranslator.model.events.chat_rooms.CreateChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.DestroyChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.LeaveChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.RejectChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.UserAcceptedChat;
import com.jalranex.droidtranslator.model.events.chat_rooms.UserRejectedChat;
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.model.events.internal.Connected;
import com.jalranex.droidtranslator.model.events.internal.LoggedInEvent;
import com.jalranex.droidtranslator.model.events.messaging.NewChatMessage;
import com.jalranex.droidtranslator.model.events.messaging.UpdateCallState;
import com.jalranex.droidtranslator.model.events.videocall.AddRenderer;
import com.jalranex.droidtranslator.model.events.videocall.CallCreated;
import com.jalranex.droidtranslator.model.events.videocall.HoldCallExternalEvent;
import com.jalranex.droidtranslator.model.events.videocall.HoldCallInternalEvent;
import com.jalranex.droidtranslator.model.events.videocall.IceConnectionClosed;
import com.jalranex.droidtranslator.model.events.videocall.IceConnectionOpen;
import com.jalranex.droidtranslator.model.events.videocall.InitPeerConnection;
import com.jalranex.droidtranslator.model.events.videocall.SwitchMicroEvent;
import com.jalranex.droidtranslator.model.events.videocall.SwitchSpeakerResult;
import com.jalranex.droidtranslator.model.events.videocall.SwitchVideo;
import com.jalranex.droidtranslator.model.events.videocall.UpdateConversationState;
import com.jalranex.droidtranslator.model.events.videocall.WaitConnectionEvent;
import com.jalranex.droidtranslator.presentation.ui.activities.CallActivity;
import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiManager;
import com.jalranex.droidtranslator.services.SpeechSynthesizerService;
import com.jalranex.droidtranslator.session.AppSettings;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.BadgeHelper;
import com.jalranex.droidtranslator.util.JidUtils;
import com.jalranex.droidtranslator.util.NetworkUtils;
import com.jalranex.droidtranslator.util.NotificationHelper;
import com.jalranex.droidtranslator.util.PermissionChecker;
import com.jalranex.droidtranslator.util.audio.RingtonePlayer;
import com.jalranex.droidtranslator.xmpp.extensions.CallHoldExtension;
import com.jalranex.droidtranslator.xmpp.iq.IceCandidateIQ;
import com.jalranex.droidtranslator.xmpp.iq.SdIQ;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class CallsManager {
    private static final String TAG = CallsManager.class.getSimpleName();
    /**
     * Becomes true once acceptance has been seen, either locally in handleAcceptChatIntent or
     * through the peer's room presence. NamedPresenceListener checks it, so peerAcceptedCall runs
     * at most once per call, and never on the callee side, because the callee sets it before
     * joining.
     */
    private static Boolean isCallAccepted = false;
    /**
     * invitationReceived creates this with a count of one and blocks the invitation thread on it
     * until some caller of countDown releases it. It is set back to null afterwards, and while it
     * is non-null a second invitation cannot launch another call screen.
     */
    public static CountDownLatch latch = null;
    /**
     * True from the moment a call is placed or an invitation is taken for processing until a
     * teardown path clears it. The SD and ICE listeners drop packets while it is false, and
     * invitations are declined as busy while it is true.
     */
    public static boolean isCallActive = false;
    /**
     * Set only after the latch in invitationReceived is released. UserRejectedChat and
     * IceConnectionClosed are posted only while it is true.
     */
    public static boolean isCallActivityCreated = false;
    /**
     * True only while ICE is open. A "disconnected" close and every teardown path reset it.
     */
    public static boolean isReadyToSpeak;
    /**
     * Captured from the first InitPeerConnection that builds the peer connection and reused when
     * renderers are rebound later. End, destroy and leave clear it.
     */
    public static EglBase.Context eglContext;
    /**
     * hold is the local user's hold and holdByPeer is the peer's. checkHoldState mutes the local
     * tracks while either of them is true.
     */
    public static boolean hold = false;
    public static boolean holdByPeer = false;

    private final Executor invitationExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs presence handling on one worker thread in arrival order, so peerAcceptedCall and its
     * createOffer stay off the Smack listener thread.
     */
    private final Executor presenceExecutor = Executors.newSingleThreadExecutor();

    private String account;
    private String mCurrentUserId;
    private String mCurrentCallDirection;
    private String mCurrentCallRoom;
    private String mCurrentCallType;
    private MultiUserChat mCallRoom;
    private MultiUserChatManager mRoomManager;
    private boolean cameraPaused;
    private boolean offerAudio;
    /**
     * speakerDisabled means at most one audio device was found. In that case speakerEnabled is
     * forced to true and the toggle no longer changes it.
     */
    private boolean speakerEnabled = true;
    private boolean speakerDisabled = false;
    private boolean isMicEnabled = true;
    private boolean isCameraEnabled;
    /**
     * Snapshot of isCameraEnabled taken just before each video toggle, exposed through
     * isCameraWasEnabled.
     */
    private boolean cameraWasEnabled;
    private boolean synthesizerActive = false;

    private boolean subtitlesShowed = true;

    /**
     * True from an ICE "disconnected" close until the next ICE open. While it is set, an incoming
     * offer renegotiates through tryChangeNetwork2(false) instead of createAnswer, and the 45
     * second timer ends the call if it is still set.
     */
    private boolean probeReconnect = false;
    /**
     * Set when a reconnect wait must include an XMPP login. onLoggedInEvent clears it and counts
     * down waitingLatch.
     */
    private boolean waitForXMPPLogin = false;
    /**
     * Receiver registered while waiting for connectivity during a reconnect. It is nulled after
     * unregistering so that it is never unregistered twice.
     */
    private NetworkReceiver networkReceiver = null;

    /**
     * handlePushInvitation clears this before connecting, so the login that follows registers
     * listeners without rejoining a room. Every login sets it back to true.
     */
    private boolean mIsRejoinAvailable = true;
    private Timer mTimer;

    /**
     * Obtained through PeerConnectionManager.getInstance when a call starts and set to null by
     * teardown. Most handlers null-check it before use.
     */
    private PeerConnectionManager mPeerConnectionManager;

    NotificationHelper notificationHelper;
    private RingtonePlayer soundsHelper;

    UsersManager mUsersManager;

    ConnectionManager mConnectionManager;

    /**
     * Reads the current account, creates the ringtone player and subscribes to the bus. Listeners
     * are attached right away only when already logged in; otherwise onConnected or
     * onLoggedInEvent attaches them. mConnectionManager must be assigned before this runs.
     */
    void init() {
        account = AppPreferences.getCurrentUser(DROTRApp.getAppContext());
        soundsHelper = new RingtonePlayer(DROTRApp.getAppContext());
        EventBus.getDefault().register(this);
        if (mConnectionManager.isLoggedIn()) {
            initInternal();
        }
    }

    /**
     * Runs on an async bus thread and attaches the invitation and stanza listeners to the current
     * connection. The listeners are final fields, so every call passes the same instances.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConnected(Connected event) {
        initInternal();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoggedInEvent(LoggedInEvent event) {
        Log.e("peer_test", "LoggedInEvent called");
        initInternal();
        if (isCallActive && mIsRejoinAvailable) {
            Log.d(TAG, "onLoggedInEvent: mIsRejoinAvailable " + mIsRejoinAvailable);
            tryRejoinToRoom();

            // An outgoing call that is reconnecting blocks in waitConditions. XMPP login is one of
            // the awaited conditions, so counting down here satisfies it.
            if (mCurrentCallDirection.equals("outgoing") && probeReconnect && waitForXMPPLogin) {
                waitForXMPPLogin = false;
                waitingLatch.countDown();
            }
        }
        // Restored after every login, so only the single login that follows a push-triggered
        // connect skips the rejoin.
        mIsRejoinAvailable = true;
        Log.d(TAG, "onLoggedInEvent: mIsRejoinAvailable " + mIsRejoinAvailable);
    }

    private void initInternal() {
        // Binds the MUC invitation listener, then three async stanza listeners for session
        // descriptions, ICE candidates and hold actions. Each listener is paired with a filter
        // that admits only stanzas from the current peer.
        mRoomManager = MultiUserChatManager.getInstanceFor(mConnectionManager.getConnection());
        mRoomManager.addInvitationListener(invitationListener);
        if (mConnectionManager.getConnection() != null) {
            mConnectionManager.getConnection().addAsyncStanzaListener(sdPacketListener, sdPacketFilter);
            mConnectionManager.getConnection().addAsyncStanzaListener(icePacketListener, icePacketFilter);
            mConnectionManager.getConnection().addAsyncStanzaListener(actionsPacketListener, actionsPacketFilter);
        }
    }

    /*
     *  This method used for rejoining to muc chat if connection regained after a disconnect
     * */
    public void tryRejoinToRoom() {
        // Builds the room JID from mCurrentCallRoom plus "@conference.localhost" and joins with
        // the current login as nickname, but only when the room is not already joined and the call
        // is still active. Failures are logged and the call continues.
        try {
            mCallRoom = mRoomManager.getMultiUserChat(JidCreate.entityBareFrom(mCurrentCallRoom + "@conference.localhost"));

            if (!mCallRoom.isJoined() && isCallActive)
                mCallRoom.join(Resourcepart.from(AppPreferences.getCurrentUser(DROTRApp.getAppContext())));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Handling of the invitation to new room on current thread.
    private InvitationListener invitationListener = (conn, room, inviter, reason, password, message, invite) -> {
        Log.e("call_test", "invitationReceived [" + invite.getReason() + "]");
        handleInvitationInternal(room, inviter, reason);
    };

    private void handleInvitationInternal(MultiUserChat room, EntityJid inviter, String reason) {
        String contactLogin = inviter.asUnescapedString().split("@")[0];
        String roomId = room.getRoom().asUnescapedString().split("@")[0];

        // destroyOneToOneChat sends "callreject" as an invitation reason, so a hang-up from the
        // peer arrives here. It tears down the call when it comes from the current peer during an
        // active call; otherwise the room is saved in CallRepository as a missed call.
        if ("callreject".equalsIgnoreCase(reason)) {
            if (isCallActive && mCurrentUserId != null && mCurrentUserId.equals(contactLogin)) {
                Log.e("call_test", "reject current call " + roomId);
                try {
                    mRoomManager.decline(JidCreate.entityBareFrom(roomId + "@conference.localhost"), JidCreate.entityBareFrom(XmppStringUtils.escapeLocalpart(contactLogin) + "@localhost"), null);
                } catch (SmackException.NotConnectedException | InterruptedException | XmppStringprepException e) {
                    e.printStackTrace();
                }
                invitationRejected(roomId);
            } else {
                Log.e("call_test", "add missed call " + roomId);
                CallRepository.instance.saveCall(roomId);
            }
        } else if ("video".equalsIgnoreCase(reason) || "video-webrtc".equalsIgnoreCase(reason)
                || "voice".equalsIgnoreCase(reason) || "voice-webrtc".equalsIgnoreCase(reason)) {
//                    Got invitation to new room.
            try {
                // Waits two seconds on the invitation thread before checking isCallActive.
                Thread.sleep(2000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isCallActive) {
//                        There is not active call, try to process invitation to room.
                if (!AppSettings.getInstance().isNotifyEnabled(contactLogin) ||
                        AppSettings.getInstance().isAutoReplyCalls() ||
                        CallRepository.instance.hasCall(roomId) ||
                        (hasGcmCall && !PermissionChecker.hasPermission(Manifest.permission.CALL_PHONE))) {

                    try {
                        // The call is stored as Calling first. Unless roomId equals
                        // mCurrentCallRoom, invitationRejected then takes its else branch, marks
                        // that message Missed and shows the notification.
                        storeCallInfo(contactLogin, roomId);
                        invitationRejected(roomId);
                        mRoomManager.decline(JidCreate.entityBareFrom(roomId + "@conference.localhost"),
                                JidCreate.entityBareFrom(XmppStringUtils.escapeLocalpart(contactLogin) + "@localhost"), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("call_test", "process call " + roomId);
                    try {
                        // Per-call flags are reset before anything else, so listeners reading them
                        // see a fresh call.
                        isCallActive = true;
                        isCallAccepted = false;
                        probeReconnect = false;
                        isReadyToSpeak = false;
                        hold = false;
                        holdByPeer = false;

                        // A room left over from an earlier call is declined toward its old peer
                        // and dropped before the new room replaces it.
                        if (mCallRoom != null) {
                            try {
                                mRoomManager.decline(mCallRoom.getRoom(), JidCreate.entityBareFrom(XmppStringUtils.escapeLocalpart(mCurrentUserId) + "@localhost"), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                mCallRoom = null;
                            }
                        }
                        mCurrentCallRoom = roomId;
                        mCurrentUserId = contactLogin;
                        soundsHelper.setRingtoneUri(mCurrentUserId);
                        mCallRoom = room;
                        // The listener is tied to this room id, so a decline inside this room ends
                        // this call.
                        mCallRoom.addInvitationRejectionListener(new NamedInvitationRejectionListener(roomId));
                        storeCallInfo(contactLogin, roomId);
                        // Blocks until the call screen's latch is released; see
                        // invitationReceived.
                        invitationReceived(roomId, reason);
                    } catch (Exception e) {
                        // On failure the invitation is declined and isCallActive is cleared, so
                        // the next invitation can be processed.
                        e.printStackTrace();
                        try {
                            mRoomManager.decline(JidCreate.entityBareFrom(roomId + "@conference.localhost"), JidCreate.entityBareFrom(XmppStringUtils.escapeLocalpart(contactLogin) + "@localhost"), null);
                        } catch (Exception e1) {
                            e.printStackTrace();
                        }
                        isCallActive = false;
                    }
                }
            } else {
//                        Client already engaged with another call.
                if (mCurrentCallRoom != null && !mCurrentCallRoom.equals(roomId)) {
                    try {
                        storeCallInfo(contactLogin, roomId);
                        invitationRejected(roomId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mRoomManager.decline(JidCreate.entityBareFrom(roomId + "@conference.localhost"), JidCreate.entityBareFrom(XmppStringUtils.escapeLocalpart(contactLogin) + "@localhost"), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Entry point for push-delivered invitations. It connects when there is no connection, with
     * rejoin turned off for that login. The invitation is processed here only in Doze idle mode on
     * API 23 and later, building the room from packetID and the inviter from account, with type
     * used as the reason.
     */
    public void handlePushInvitation(String packetID, String account, String type) {
        try {
            if (mConnectionManager.getConnection() == null) {
                mIsRejoinAvailable = false;
                mConnectionManager.connect();
            }

            PowerManager pm = (PowerManager) DROTRApp.getAppContext().getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pm != null && pm.isDeviceIdleMode()) {
                if (mPeerConnectionManager == null) {
                    mPeerConnectionManager = PeerConnectionManager.getInstance(DROTRApp.getAppContext());
                }
                handleInvitationInternal(
                        MultiUserChatManager.getInstanceFor(mConnectionManager.getConnection())
                                .getMultiUserChat(JidCreate.entityBareFrom(packetID)),
                        JidCreate.entityBareFrom(account),
                        type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure the caller exists locally, fetching an external user and creating its dialog if
     * needed, and has state 1 and a ONE_TO_ONE room. It then saves an incoming CallMessage in
     * state Calling, keyed by the room id, and posts NewChatMessage.
     */
    private void storeCallInfo(String contactLogin, String packetId) throws IOException, SmackException.NoResponseException,
            SmackException.NotConnectedException, XMPPException, SmackException.NotLoggedInException,
            InterruptedException {
        String account = AppPreferences.getCurrentUser(DROTRApp.getAppContext());
        User caller = mUsersManager.getLocalUser(contactLogin);
        if (caller == null) {
            caller = mUsersManager.getExternalUser(contactLogin);
            caller.setState(1);
            mUsersManager.addUserAndCreateDialog(caller);

            // UsersDataChanged is posted only when the update reports at least one affected row.
            if (mUsersManager.updateLocalUser(caller) > 0) {
                EventBus.getDefault().post(new UsersDataChanged(false, null, contactLogin, true));
            }
        } else {
            ChatRoomRepository.instance.addRoom(new ChatRoom("ONE_TO_ONE"), contactLogin);
            if (caller.getState() != 1) {
                caller.setState(1);
                if (UserRepository.instance.setUserState(contactLogin, 1) > 0) {
                    EventBus.getDefault().post(new UsersDataChanged(false, null, contactLogin, true));
                }
            }
        }
        CallMessage callMessage = new CallMessage();
        callMessage.setDirection(AbstractMessage.Direction.Incoming);
        callMessage.setPacketId(packetId);
        callMessage.setDate(new Date());
        callMessage.setSender(contactLogin);
        callMessage.setReceiver(account);
        callMessage.setCallState(CallMessage.CallState.Calling);
        callMessage.setPeerId(contactLogin);
        MessageRepository.instance.saveMessage(callMessage, true);
        EventBus.getDefault().post(new NewChatMessage(contactLogin, false, null, false, "Call", contactLogin, packetId));
    }

    /**
     * Records the call as incoming with the given type and launches the incoming-call screen only
     * when no latch exists. It then blocks until the latch is released, rings and shows the
     * notification with the speaker off. Any failure clears isCallActive and mCallRoom.
     */
    private void invitationReceived(String packetId, String type) {
        try {
            isCallActive = true;
            mCurrentCallType = type;
            mCurrentCallDirection = "incomming";
            account = AppPreferences.getCurrentUser(DROTRApp.getAppContext());
            final User user = mUsersManager.getLocalUser(mCurrentUserId);
            speakerEnabled = false;
            isMicEnabled = true;
            if (latch == null) {
                latch = new CountDownLatch(1);
                Intent answerIntent = CallActivity.createIncomingIntent(DROTRApp.getAppContext(),
                        account, user, packetId, type);

                DROTRApp.getAppContext().startActivity(answerIntent);
                Log.e("call_test", "await");
                latch.await();
                Log.e("call_test", "resume");
                latch = null;
                isCallActivityCreated = true;
                // hasGcmCall is passed to the ringer, which therefore knows when a phone call is
                // already present.
                soundsHelper.startRinging(hasGcmCall);

                notificationHelper.showCallNotification(account, user, "incomming", false, packetId,
                        type, speakerEnabled, speakerDisabled, isMicEnabled, !synthesizerActive, hold || holdByPeer);
            }
        } catch (Exception e) {
            isCallActive = false;
            mCallRoom = null;
            e.printStackTrace();
        }
    }

    /**
     * Tears down the call when packetId is the current room. An outgoing Accepted call becomes
     * Ended with its duration, and any other outgoing call not already Ended becomes Rejected. An
     * incoming Accepted call becomes Ended, and otherwise it becomes Missed with a notification.
     * Any other room is simply marked Missed.
     */
    private void invitationRejected(String packetId) {
        Log.e("peer_test", "invitationRejected and callActivityCreated = [" + isCallActivityCreated + "]");
        if (packetId.equals(mCurrentCallRoom)) {
            soundsHelper.stopRinging(true);
            if (isCallActivityCreated) {
                EventBus.getDefault().post(new UserRejectedChat(false, null, packetId));
            }
            try {
                // The duration is read before the finally block hides the call notification.
                int durationSeconds = notificationHelper.getCallDurationSeconds();
                AbstractMessage message = MessageRepository.instance.getMessageById(packetId);
                if (message != null && message.getDirection() == AbstractMessage.Direction.Outgoing) {
                    CallMessage callMessage = (CallMessage) message;
                    String contactLogin = callMessage.getReceiver();
                    if (callMessage.getCallState() == CallMessage.CallState.Accepted) {
                        MessageRepository.instance.updateCallState(packetId, CallMessage.CallState.Ended, durationSeconds);
                        EventBus.getDefault().post(new UpdateCallState(contactLogin, packetId, CallMessage.CallState.Ended, durationSeconds));
                    } else if (callMessage.getCallState() != CallMessage.CallState.Ended) {
                        MessageRepository.instance.updateCallState(packetId, CallMessage.CallState.Rejected, 0);
                        EventBus.getDefault().post(new UpdateCallState(contactLogin, packetId, CallMessage.CallState.Rejected));
                    }
                } else if (message != null) {
                    // For incoming messages written by storeCallInfo, the receiver is the local
                    // account, so this UpdateCallState carries that login.
                    String contactLogin = ((CallMessage) message).getReceiver();
                    if (message.getState() == CallMessage.CallState.Accepted.value()) {
                        MessageRepository.instance.updateCallState(packetId, CallMessage.CallState.Ended, durationSeconds);
                        EventBus.getDefault().post(new UpdateCallState(contactLogin, packetId, CallMessage.CallState.Ended, durationSeconds));
                    } else {
                        MessageRepository.instance.updateCallState(packetId, CallMessage.CallState.Missed, 0);
                        EventBus.getDefault().post(new UpdateCallState(contactLogin, packetId, CallMessage.CallState.Missed, 0));
                        showMissedCallNotification(mCurrentUserId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Resets the shared call state and closes the peer connection. releaseWaitingLatch
                // lets a thread blocked in waitConditions continue.
                isCallActivityCreated = false;
                isCallActive = false;
                isCallAccepted = false;
                mCurrentUserId = "";
                notificationHelper.hideCallNotification();
                if (mPeerConnectionManager != null && mPeerConnectionManager.hasPeerConnection()) {
                    mPeerConnectionManager.close();
                }
                mPeerConnectionManager = null;
                releaseWaitingLatch();
                mCallRoom = null;
                holdByPeer = false;
                hold = false;
            }
        } else {
            MessageRepository.instance.updateCallState(packetId, CallMessage.CallState.Missed, 0);
            EventBus.getDefault().post(new UpdateCallState(account, packetId, CallMessage.CallState.Missed, 0));
            showMissedCallNotification(mCurrentUserId);
        }
    }

    /**
     * Runs on presenceExecutor when an occupant's presence arrives before acceptance. It is
     * skipped when userId equals the local account. It makes the peer a room admin and creates the
     * WebRTC offer, which reaches the peer through onSessionDescription. It then marks the call
     * Accepted.
     */
    private void peerAcceptedCall(String userId, String packetId) {
        try {
            String account = AppPreferences.getCurrentUser(DROTRApp.getAppContext());
            if (!userId.equalsIgnoreCase(account)) {
                makeUserAdmin();
                offerAudio = true;
                mPeerConnectionManager.createOffer();

                EventBus.getDefault().post(new UpdateConversationState(offerAudio, speakerEnabled, cameraPaused, true, isCameraEnabled,
                        isMicEnabled, eglContext));

                EventBus.getDefault().post(new UserAcceptedChat(false, null));
                MessageRepository.instance.updateCallState(packetId, CallMessage.CallState.Accepted, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void makeUserAdmin() {
        try {
            // Admin is granted to the peer's escaped bare JID; for example, "bob" becomes
            // "bob@localhost". Failures are only logged.
            mCallRoom.grantAdmin(JidCreate.entityBareFrom(XmppStringUtils.escapeLocalpart(mCurrentUserId) + "@localhost"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createOneToOneChat(String userId, String room, String type) throws XMPPException,
            SmackException, XmppStringprepException, InterruptedException {
        mCallRoom = mRoomManager.getMultiUserChat(JidCreate.entityBareFrom(room + "@conference.localhost"));
        try {
            mCallRoom.createOrJoin(Resourcepart.from(AppPreferences.getCurrentUser(DROTRApp.getAppContext())));
        } catch (Exception e) {
            // After a first failure it re-attaches the listeners and retries once; a second
            // failure propagates to handleCreateChatIntent.
            initInternal();
            mCallRoom.createOrJoin(Resourcepart.from(AppPreferences.getCurrentUser(DROTRApp.getAppContext())));
        }
        setOneToOneChatConfig(mCallRoom);
        mCallRoom.addInvitationRejectionListener(new NamedInvitationRejectionListener(room));
        // This presence listener is what detects the callee joining, which then triggers
        // peerAcceptedCall.
        mCallRoom.addParticipantListener(new NamedPresenceListener(room));
        Message message = new Message();
        message.setTo(mCallRoom.getRoom());
        MUCUser user = new MUCUser();
        MUCUser.Invite invite = new MUCUser.Invite(type, JidCreate.entityBareFrom(XmppStringUtils.escapeLocalpart(userId) + "@localhost"));
        user.setInvite(invite);
        message.addExtension(user);
        mConnectionManager.getConnection().sendStanza(message);
    }

    /**
     * Ends the call on the peer's side by sending an invite with reason "callreject", which
     * handleInvitationInternal there treats as a hang-up. mCallRoom is cleared whether or not the
     * send succeeds.
     */
    private void destroyOneToOneChat(String userId) throws SmackException.NotConnectedException, SmackException.NoResponseException,
            XMPPException.XMPPErrorException, XmppStringprepException, InterruptedException {

        if (mCallRoom != null) {
            try {
                mCallRoom.invite(JidCreate.entityBareFrom(XmppStringUtils.escapeLocalpart(userId) + "@localhost"), "callreject");
            } catch (XmppStringprepException | SmackException.NotConnectedException | InterruptedException e) {
                e.printStackTrace();
            } finally {
                mCallRoom = null;
            }
        }
    }

    private void setOneToOneChatConfig(MultiUserChat room) {
        try {
            // Every non-hidden field keeps its default answer. The room is then made public and
            // non-persistent, so under the MUC protocol it goes away once it is empty. Any failure
            // is logged and the room keeps the server's settings.
            final Form submitForm = room.getConfigurationForm().createAnswerForm();
            List<FormField> formFields = submitForm.getFields();
            for (FormField field : formFields) {
                if (!FormField.Type.hidden.equals(field.getType()) && field.getVariable() != null) {
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }
            submitForm.setAnswer("muc#roomconfig_publicroom", true);
            submitForm.setAnswer("muc#roomconfig_persistentroom", false);
            room.sendConfigurationForm(submitForm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Ends a call from a destroy request, optionally sending "callreject" first. An Accepted call
     * becomes Ended with its duration. Any other call not already Ended becomes Ended when it is
     * outgoing and Missed when it is incoming. The finally block always hides the notification and
     * releases the peer connection and any reconnect wait.
     */
    public void handleDestroyChatIntent(DestroyChatRequest destroyChatIntent) {
        eglContext = null;
        isCallActive = false;
        isReadyToSpeak = false;
        soundsHelper.stopRinging(true);
        String packetId = destroyChatIntent.getRoom();

        int durationSeconds = notificationHelper.getCallDurationSeconds();

        try {
            if (destroyChatIntent.isSendReject()) {
                destroyOneToOneChat(destroyChatIntent.getContactId());
            }
            CallMessage message = (CallMessage) MessageRepository.instance.getMessageById(packetId);
            if (message != null) {
                if (message.getCallState() == CallMessage.CallState.Accepted) {
                    MessageRepository.instance.updateCallState(packetId, CallMessage.CallState.Ended, durationSeconds);
                    EventBus.getDefault().post(new UpdateCallState(destroyChatIntent.getAccountId(), packetId, CallMessage.CallState.Ended, durationSeconds));
                } else if (message.getCallState() != CallMessage.CallState.Ended) {
                    CallMessage.CallState rejected = message.getDirection() == AbstractMessage.Direction.Outgoing ?
                            CallMessage.CallState.Ended : CallMessage.CallState.Missed;
                    MessageRepository.instance.updateCallState(packetId, rejected, 0);
                    EventBus.getDefault().post(new UpdateCallState(destroyChatIntent.getAccountId(), packetId, rejected));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            notificationHelper.hideCallNotification();
            if (mPeerConnectionManager != null && mPeerConnectionManager.hasPeerConnection()) {
                mPeerConnectionManager.close();
            }
            mPeerConnectionManager = null;
            releaseWaitingLatch();
            mCallRoom = null;
            holdByPeer = false;
            hold = false;
        }
    }

    /**
     * Starts an outgoing call. It marks the call active, plays the outgoing tone, makes sure the
     * contact exists locally, creates and invites the room, saves an outgoing Calling message,
     * gets the peer connection manager and shows the notification. mCurrentUserId is not set here;
     * the InitPeerConnection handler sets it.
     */
    public void handleCreateChatIntent(CreateChatRequest createChatIntent) {
        String account = createChatIntent.getAccountId();
        String userId = createChatIntent.getContactLogin();
        String type = createChatIntent.getType();
        mCurrentCallRoom = createChatIntent.getRoom();
        isCallActive = true;
        isCallAccepted = false;
        isReadyToSpeak = false;
        probeReconnect = false;
        soundsHelper.setRingtoneUri(userId);
        soundsHelper.playOutgoingTone(true);

        try {
            User user = mUsersManager.getLocalUser(userId);
            if (user == null) {
                try {
                    user = mUsersManager.getExternalUser(userId);
                    user.setState(1);
                    mUsersManager.addUserAndCreateDialog(user);

                    if (UserRepository.instance.setUserState(userId, 1) > 0) {
                        EventBus.getDefault().post(new UsersDataChanged(false, null, userId, true));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When the contact cannot be fetched, the call is abandoned before any room is
                // created. The return still passes through finally, so CallCreated is posted.
                if (user == null) {
                    isCallActive = false;
                    soundsHelper.stopRinging(true);
                    return;
                }
            } else {
                ChatRoomRepository.instance.addRoom(new ChatRoom("ONE_TO_ONE"), userId);
                if (user.getState() != 1) {
                    user.setState(1);
                    if (mUsersManager.updateLocalUser(user) > 0) {
                        EventBus.getDefault().post(new UsersDataChanged(false, null, userId, true));
                    }
                }
            }
            createOneToOneChat(userId, mCurrentCallRoom, type);
            CallMessage callMessage = new CallMessage();
            callMessage.setDirection(AbstractMessage.Direction.Outgoing);
            callMessage.setPacketId(mCurrentCallRoom);
            callMessage.setDate(new Date());
            callMessage.setSender(account);
            callMessage.setReceiver(userId);
            callMessage.setCallState(CallMessage.CallState.Calling);
            callMessage.setPeerId(userId);
            callMessage.setDisplayed(1);
            MessageRepository.instance.saveMessage(callMessage, false);
            EventBus.getDefault().post(new NewChatMessage(userId, false, null, true, "", userId, callMessage.getPacketId()));
            mPeerConnectionManager = PeerConnectionManager.getInstance(DROTRApp.getAppContext());
            isMicEnabled = true;
            notificationHelper.showCallNotification(account, user, "outgoing", isCameraEnabled,
                    mCurrentCallRoom, type, speakerEnabled, speakerDisabled, isMicEnabled, !synthesizerActive,
                    hold || holdByPeer);
        } catch (Exception e) {
            e.printStackTrace();
            isCallActive = false;
            mCurrentUserId = "";
            soundsHelper.stopRinging(true);
            // The exception text is reported only when a network is available; otherwise the fixed
            // "Network not available" message is used.
            String error;
            if (NetworkUtils.isNetworkAvailable()) {
                error = e.getMessage();
            } else {
                error = "Network not available";
            }
            EventBus.getDefault().post(new ChatCreated(true, error));
            if (mPeerConnectionManager != null && mPeerConnectionManager.hasPeerConnection()) {
                mPeerConnectionManager.close();
            }
            mPeerConnectionManager = null;
            mCallRoom = null;
            holdByPeer = false;
            hold = false;
        } finally {
            // Posted on every path, success or failure.
            EventBus.getDefault().post(new CallCreated());
        }
    }

    /**
     * The callee declines before accepting. Local state is cleared first, then the room is
     * declined and the message is marked Rejected and state 1, and the room is left. The peer
     * connection is closed only when a step fails, while the manager reference is always dropped.
     */
    public void handleRejectCall(RejectChatRequest rejectChatRequest) {
        isCallActive = false;
        mCurrentUserId = null;
        mCurrentCallRoom = null;
        isReadyToSpeak = false;
        holdByPeer = false;
        hold = false;
        soundsHelper.stopRinging(true);
        notificationHelper.getCallDurationSeconds();
        notificationHelper.hideCallNotification();
        String contactLogin = rejectChatRequest.getContactId();
        String packetId = rejectChatRequest.getRoom();
        try {
            mRoomManager.decline(JidCreate.entityBareFrom(packetId + "@conference.localhost"), JidCreate.entityBareFrom(XmppStringUtils.escapeLocalpart(contactLogin) + "@localhost"), null);
            MessageRepository.instance.updateCallState(packetId, CallMessage.CallState.Rejected, 0);
            MessageRepository.instance.updateMessageState(packetId, 1);
            EventBus.getDefault().post(new UpdateCallState(contactLogin, packetId, CallMessage.CallState.Rejected));
            if (mCallRoom != null) {
                mCallRoom.leave();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mPeerConnectionManager != null && mPeerConnectionManager.hasPeerConnection()) {
                mPeerConnectionManager.close();
            }
        } finally {
            mPeerConnectionManager = null;
            mCallRoom = null;
        }
    }

    public void handleSwitchTranslation(boolean isChecked) {
        Log.e("CallsManager", "handleSwitchTranslation: " + isChecked);
        // Stores the translation mute flag for the current peer. A result of -1 means no row was
        // updated, which is only logged.
        int code = UserRepository.instance.setUserMuted(mCurrentUserId, isChecked);
        if (code == -1) {
            Log.e("CallsManager", "no value for update call translation state, userID: " + mCurrentUserId);
        }
    }

    /**
     * Accepts an incoming call. When hasGcmCall is set, the phone call is first ended through
     * reflection on TelephonyManager's getITelephony and endCall, and failures are logged.
     */
    public void handleAcceptChatIntent(AcceptChatRequest acceptChatIntent) {
        if (hasGcmCall) {
            TelephonyManager systemService = (TelephonyManager) DROTRApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            try {
                Method m1 = Class.forName(systemService.getClass().getName())
                        .getDeclaredMethod("getITelephony");
                m1.setAccessible(true);
                Object iTelephony = m1.invoke(systemService);
                iTelephony.getClass().getMethod("endCall").invoke(iTelephony);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String roomId = acceptChatIntent.getRoom();
        // Set before joining, so this side's presence listener never treats its own join as
        // acceptance.
        isCallAccepted = true;
        soundsHelper.stopRinging(false);
        // The outgoing tone plays until ICE opens, and onIceConnectionOpen stops it.
        soundsHelper.playOutgoingTone(true);
        try {
            EventBus.getDefault().post(new UpdateCallState(account, roomId, CallMessage.CallState.Accepted, 0));
            // Joining publishes this user's presence in the room; the caller's
            // NamedPresenceListener sees it and starts the offer.
            mCallRoom.join(Resourcepart.from(AppPreferences.getCurrentUser(DROTRApp.getAppContext())));
            mCallRoom.addParticipantListener(new NamedPresenceListener(roomId));
            mPeerConnectionManager = PeerConnectionManager.getInstance(DROTRApp.getAppContext());
            MessageRepository.instance.updateCallState(roomId, CallMessage.CallState.Accepted, 0);
            MessageRepository.instance.updateMessageState(roomId, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With one or no audio device, the speaker is forced on and marked disabled. Otherwise the
     * flag is toggled and applied. The result is posted even when no peer connection exists, in
     * which case the current value is reported.
     */
    public void handleSwitchSpeaker() {
        if (mPeerConnectionManager != null && mPeerConnectionManager.getEventHandler() != null) {
            if (mPeerConnectionManager.getEventHandler().getDevices().size() <= 1) {
                speakerEnabled = true;
                speakerDisabled = true;
            } else {
                speakerDisabled = false;
                speakerEnabled = !speakerEnabled;
                mPeerConnectionManager.getEventHandler().setSpeakerOn(speakerEnabled);
            }
        }
        EventBus.getDefault().post(new SwitchSpeakerResult(speakerEnabled));
    }

    public void handleSwitchVideo(SwitchVideo switchVideo) {
        cameraWasEnabled = isCameraEnabled;
        // The event's flag is inverted; for example, an event reporting the camera as enabled
        // turns the camera off.
        isCameraEnabled = !switchVideo.isCameraEnabled();
        if (mPeerConnectionManager != null && mPeerConnectionManager.hasPeerConnection()) {
            mPeerConnectionManager.setVideoEnabled(isCameraEnabled);
        }
    }

    public void handleSwitchCamera() {
        if (mPeerConnectionManager != null && mPeerConnectionManager.hasPeerConnection()) {
            mPeerConnectionManager.switchCamera();
        }
    }

    /**
     * Stops ringing and media and deactivates the synthesizer, but records no outcome and keeps
     * the manager reference. forceCloseCall follows it with a destroy or a leave.
     */
    public void handleEndCall() {
        isCallActive = false;
        isReadyToSpeak = false;
        soundsHelper.stopRinging(true);
        eglContext = null;
        if (mPeerConnectionManager != null && mPeerConnectionManager.hasPeerConnection()) {
            mPeerConnectionManager.close();
        }
        stopSynthesizer();
    }

    public void handleSwitchMicro(SwitchMicroEvent microEvent) {
        // Requires mPeerConnectionManager to be set, that is, an ongoing call.
        isMicEnabled = microEvent.isEnable();
        mPeerConnectionManager.setAudioEnabled(isMicEnabled);
    }

    public void handleAddRenderer(AddRenderer addRenderer) {
        if (mPeerConnectionManager != null) {
            // Video is switched off first, so an enable request always passes through an
            // off-then-on cycle.
            mPeerConnectionManager.setVideoEnabled(false);
            if (addRenderer.isEnable()) {
                mPeerConnectionManager.setVideoEnabled(true);
            }
        }
    }

    /**
     * Receives events from PeerConnectionManager and relays local SDP and ICE data to the peer
     * over XMPP.
     */
    private final PeerConnectionManager.PeerEvents mPeerConnectionCallback = new PeerConnectionManager.PeerEvents() {
        @Override
        public void onSessionDescription(org.webrtc.SessionDescription description) {
            try {
                Log.e("peer_test", "receive sessionDescription from webrtc: " + description.description +
                        ",\n other : " + description.type.canonicalForm());

                // An ANSWER is parked in answerToSend and sent by waitAndSendAnswer, and a new one
                // is skipped while one is still pending. Other types go straight to the peer's
                // "/DROTR" resource; for example, peer "bob" is addressed as
                // "bob@localhost/DROTR".
                if (description.type.equals(SessionDescription.Type.ANSWER)) {
                    if (answerToSend == null) {
                        answerToSend = description;
                        waitAndSendAnswer();
                    }
                } else {
                    sendSd(XmppStringUtils.escapeLocalpart(mCurrentUserId) + "@localhost/DROTR",
                            description.type.canonicalForm(), description.description, offerAudio, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceCandidate(org.webrtc.IceCandidate iceCandidate) {
            Log.e("peer_test", "receive iceCandidate from webrtc: " + iceCandidate.sdp +
                    ", mid : " + iceCandidate.sdpMid);
            try {
                // The m-line index is sent as a decimal string, and onIceCandidate on the
                // receiving side parses it back.
                sendIceCandidate(XmppStringUtils.escapeLocalpart(mCurrentUserId) + "@localhost/DROTR",
                        iceCandidate.sdp, iceCandidate.sdpMid, Integer.toString(iceCandidate.sdpMLineIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceConnectionOpen() {
            Log.e("peer_test", "onIceConnectionOpen");
            // During a reconnect, the 45 second timeout is cancelled and duration tracking is not
            // restarted, so the call duration continues from before the drop.
            soundsHelper.stopRinging(false);
            if (probeReconnect) {
                stopConnectionTimer();
            } else {
                notificationHelper.startCallDurationCheck();
            }
            probeReconnect = false;
            isReadyToSpeak = true;

            EventBus.getDefault().post(new IceConnectionOpen());
        }

        public void onIceConnectionCompleted() {
        }

        @Override
        public void onIceConnectionFailed() {
            Log.e("peer_test", "onIceConnectionFailed");

        }

        @Override
        public void onIceConnectionClosed(String cause) {
            Log.e("peer_test", "onIceConnectionClosed() called with: cause = [" + cause + "]");
            // Ignored when no call is active or a reconnect is already in progress, so repeated
            // closes do not start another wait.
            if (isCallActive && !probeReconnect) {
                isReadyToSpeak = false;
                // Only a "disconnected" close starts a reconnect; any other cause ends the call
                // through the UI.
                if (cause.equals("disconnected")) {
                    soundsHelper.playOutgoingTone(false);
                    probeReconnect = true;
                    startConnectionTimer(mCurrentUserId);

                    // Only the outgoing side drives renegotiation; the incoming side waits for an
                    // offer, which onSd routes to tryChangeNetwork2(false) while probeReconnect is
                    // set.
                    if (mCurrentCallDirection.equals("outgoing")) {
                        // Counts the conditions still missing. With the network down and XMPP
                        // logged out the count is 2, one released by the network receiver and one
                        // by onLoggedInEvent. With both present it is 0 and renegotiation starts
                        // at once.
                        int awaitedNum = 0;

                        if (!NetworkUtils.isNetworkAvailable()) {
                            networkReceiver = new NetworkReceiver(mCurrentUserId, () -> {
                                if (probeReconnect && waitingLatch != null) {
                                    waitingLatch.countDown();
                                }
                            });
                            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                            DROTRApp.getAppContext().registerReceiver(networkReceiver, intentFilter);
                            awaitedNum++;
                        }
                        if (mConnectionManager.getConnection() == null || !mConnectionManager.isLoggedIn()) {
                            awaitedNum++;
                            waitForXMPPLogin = true;
                        }

                        waitingLatch = new CountDownLatch(awaitedNum);
                        // Blocks this callback's thread until the conditions are met or teardown
                        // releases the latch.
                        waitConditions(awaitedNum);
                    }
                    EventBus.getDefault().post(new WaitConnectionEvent());
                } else {
                    soundsHelper.stopRinging(true);
                    if (networkReceiver != null) {
                        DROTRApp.getAppContext().unregisterReceiver(networkReceiver);
                        networkReceiver = null;
                    }
                    if (isCallActivityCreated) {
                        EventBus.getDefault().post(new IceConnectionClosed());
                    }
                }
            }
        }

        public void onRenegotiationNeeded() {
            Log.e("peer_test", "onRenegotiationNeeded");
        }
        @Override
        public void onRemoteAudioState(boolean audioEnabled) {
            Log.e("peer_test", "onRemoteAudioState enabled : " + audioEnabled);
        }
        @Override
        public void onRemoteVideo() {
            Log.e("peer_test", "onRemoteVideo");
        }
        @Override
        public void onLocalVideo() {
            Log.e("peer_test", "onLocalVideo");
        }
    };

    private CountDownLatch waitingLatch = null;

    /** Wakes a thread blocked in waitConditions, however many counts it still awaits. */
    private void releaseWaitingLatch() {
        if (waitingLatch != null) {
            while (waitingLatch.getCount() > 0) {
                waitingLatch.countDown();
            }
        }
    }

    /**
     * Admits only SdIQ packets whose sender passes isFromCurrentPeer.
     */
    private final StanzaFilter sdPacketFilter = stanza -> stanza instanceof SdIQ && isFromCurrentPeer(stanza);

    private boolean isFromCurrentPeer(Stanza stanza) {
        String peer = mCurrentUserId;
        if (stanza.getFrom() == null || TextUtils.isEmpty(peer)) {
            return false;
        }
        String bare = stanza.getFrom().asUnescapedString().split("/")[0];
        return bare.endsWith("@localhost") && bare.split("@")[0].equals(peer);
    }

    private final StanzaListener sdPacketListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) throws SmackException.NotConnectedException,
                InterruptedException {

            if (isCallActive) {
                SdIQ sdIQ = (SdIQ) packet;
                // Error IQs are dropped and only results carrying a description are applied.
                if (sdIQ.getType() == IQ.Type.error) {
                    return;
                }
                String type = sdIQ.getSType();
                String description = sdIQ.getSDescription();
                boolean offerToReceiveAudio = sdIQ.getOfferToReceiveAudio();
                boolean offerToReceiveVideo = sdIQ.getOfferToReceiveVideo();
                onSd(type, description, offerToReceiveAudio, offerToReceiveVideo);
            }
        }
    };

    private final StanzaListener actionsPacketListener = stanza -> {
        // The filter runs first and guarantees that the extension exists here.
        CallHoldExtension callHold = (CallHoldExtension) stanza.getExtension(
                "x",
                "drotr:calling:extension:hold"
        );
        onCallHold(callHold.isHold());
    };

    private final StanzaFilter actionsPacketFilter = stanza -> {
        CallHoldExtension callHold = (CallHoldExtension) stanza.getExtension(
                "x",
                "drotr:calling:extension:hold"
        );
        // Requires a hold extension whose call id equals the current room and a sender that is the
        // current peer.
        return callHold != null && callHold.getCallUUID().equals(mCurrentCallRoom) && isFromCurrentPeer(stanza);
    };

    /**
     * Also called directly by the phone-call hooks. The local hold state changes and is applied
     * even when there is no connection to carry the message. The message goes to the peer's JID
     * with a random stanza id and carries the room id and the flag.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void holdCall(HoldCallInternalEvent event) {
        try {
            hold = event.isHold();
            checkHoldState();
            Message holdMessage = new Message(JidCreate.from(JidUtils.toJid(mCurrentUserId)));
            holdMessage.setStanzaId(UUID.randomUUID().toString());
            holdMessage.addExtension(
                    new CallHoldExtension(mCurrentCallRoom, hold)
            );
            if (mConnectionManager.getConnection() != null) {
                mConnectionManager.getConnection().sendStanza(holdMessage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onCallHold(boolean isHold) {
        holdByPeer = isHold;
        checkHoldState();
    }

    private void checkHoldState() {
        // Either side's hold mutes the local tracks; for example, with hold false and holdByPeer
        // true, the tracks stay muted. The combined state is always posted.
        boolean holding = hold || holdByPeer;
        if (holding) {
            if (mPeerConnectionManager != null) {
                mPeerConnectionManager.muteLocalTracks();
            }
        } else {
            if (mPeerConnectionManager != null) {
                mPeerConnectionManager.unmuteLocalTracks();
            }
        }
        EventBus.getDefault().post(new HoldCallExternalEvent(holding));
    }

    /**
     * Admits only IceCandidateIQ packets from the current peer.
     */
    private final StanzaFilter icePacketFilter = stanza -> stanza instanceof IceCandidateIQ && isFromCurrentPeer(stanza);

    private final StanzaListener icePacketListener = stanza -> {
        if (isCallActive) {
            IceCandidateIQ iceCandidateIQ = (IceCandidateIQ) stanza;
            if (iceCandidateIQ.getType() == IQ.Type.error) {
                return;
            }
            String sdp = iceCandidateIQ.getSdp();
            String mid = iceCandidateIQ.getSdpMid();
            String index = iceCandidateIQ.getSdpMLineIndex();
            onIceCandidate(sdp, mid, index);
        }
    };

    private void sendSd(String to, String type, String description, boolean offerAudio, boolean offerVideo)
            throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {

        Log.i("peer_test", "sendSd() called with: receiver = [" + to +
                "], type = [" + type + "], description = [" + description +
                "], offerAudio = [" + offerAudio + "], offerVideo = [" + offerVideo + "]");

        SdIQ sdIQ = new SdIQ(type, description, offerAudio, offerVideo);
        // The IQ is addressed to the full JID built by the caller, with the DROTR resource
        // included.
        sdIQ.setTo(to);
        mConnectionManager.getConnection().sendStanza(sdIQ);
    }

    private void sendIceCandidate(String to, String sdp, String sdpMid, String sdpMLineIndex)
            throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {

        Log.i("peer_test", "sendIceCandidate() called with: receiver = [" + to +
                "], sdp = [" + sdp + "], sdpMid = [" + sdpMid +
                "], sdpMLineIndex = [" + sdpMLineIndex + "]");

        IceCandidateIQ iceCandidateIQ = new IceCandidateIQ(sdp, sdpMid, sdpMLineIndex);
        iceCandidateIQ.setTo(to);
        mConnectionManager.getConnection().sendStanza(iceCandidateIQ);
    }

    /**
     * Builds the remote description from the type string and applies it unless isCodecPreferred is
     * true. An OFFER gets an answer, or a renegotiation when it arrives during a reconnect. An
     * ANSWER is only applied. Failures are logged.
     */
    private void onSd(String type, String description, boolean offerAudio, boolean offerVideo) {
        Log.i("peer_test", "receive session description from peer (probReconnect: " + probeReconnect + ")");
        try {
            org.webrtc.SessionDescription sessionDescription = new org.webrtc.SessionDescription(SessionDescription.Type.
                    fromCanonicalForm(type), description);

            if (!mPeerConnectionManager.isCodecPreferred()) {
                mPeerConnectionManager.setRemoteDescription(sessionDescription);

                if (SessionDescription.Type.fromCanonicalForm(type) == SessionDescription.Type.OFFER) {
                    if (probeReconnect) {
                        mPeerConnectionManager.tryChangeNetwork2(false);
                    } else {
                        mPeerConnectionManager.createAnswer();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onIceCandidate(String sdp, String mid, String index) {
        Log.i("peer_test", "receive iceCandidate from peer");
        try {
            // A non-numeric index or a missing manager throws and the candidate is dropped, with
            // the failure logged.
            org.webrtc.IceCandidate iceCandidate = new org.webrtc.IceCandidate(mid, Integer.parseInt(index), sdp);
            mPeerConnectionManager.addIceCandidate(iceCandidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class NamedInvitationRejectionListener implements InvitationRejectionListener {
        private final String packetId;

        NamedInvitationRejectionListener(String packetId) {
            this.packetId = packetId;
        }

        @Override
        public void invitationDeclined(EntityBareJid invitee, String reason, Message message, MUCUser.Decline rejection) {
            String stanzaID = message.getFrom().asUnescapedString().split("@")[0];
            if (isCallActive) {
                if (stanzaID.equals(mCurrentCallRoom)) {
                    invitationRejected(stanzaID);
                }
            }
        }
    }

    private class NamedPresenceListener implements PresenceListener {
        private final String packetId;

        NamedPresenceListener(String packetId) {
            this.packetId = packetId;
        }

        @Override
        public void processPresence(Presence presence) {
            // Presence handling is handed to presenceExecutor, keeping it off the Smack thread and
            // in order.
            presenceExecutor.execute(() -> {
                Log.e("peer_test", "processPresence [" + presence.isAvailable() + "]");
                if (isCallActive && !isCallAccepted) {
                    String userId = presence.getFrom().asUnescapedString().split("/")[1];
                    if (presence.isAvailable() && userId.equals(mCurrentUserId)) {
                        isCallAccepted = true;
                        peerAcceptedCall(userId, packetId);
                    }
                }
            });
        }
    }

    /**
     * Ends any active call: media first, then a destroy with a reject for outgoing calls and a
     * leave for any other direction. When the direction is null, only the local media is stopped.
     */
    public void forceCloseCall(Context context) {
        Log.e("DrotrForceClose", "is call active: " + isCallActive);
        if (isCallActive) {
            String account = AppPreferences.getCurrentUser(context);
            handleEndCall();
            if (getCurrentCallDirection() != null) {
                if (getCurrentCallDirection().equals("outgoing")) {
                    handleDestroyChatIntent(new DestroyChatRequest(account, getCurrentContactLogin(), getCurrentCallRoom(),
                            true));
                } else {
                    handleLeaveFromCall(new LeaveChatRequest(getCurrentCallRoom(), getCurrentContactLogin()));
                }
            }
        }
    }

    /**
     * Sets up media when the call screen starts, and does nothing without an active call. If the
     * peer connection already exists, only the renderers are rebound using the saved eglContext.
     * Otherwise it stores the context, creates the audio manager, peer connection and local
     * tracks, and for incoming calls chains into the accept overload to join the room.
     */
    public void handleAcceptChatIntent(InitPeerConnection initPeerConnection) {
        if (!isCallActive) {
            return;
        }
        mCurrentCallRoom = initPeerConnection.getRoom();
        mCurrentUserId = initPeerConnection.getContactLogin();
        mCurrentCallDirection = initPeerConnection.getDirection();
        cameraPaused = initPeerConnection.isCameraPaused();
        offerAudio = initPeerConnection.isOfferAudio();
        mCurrentCallType = initPeerConnection.getType();
        isCameraEnabled = initPeerConnection.isCameraEnabled();
        cameraWasEnabled = isCameraEnabled;
        speakerEnabled = initPeerConnection.isSpeakerEnabled();
        boolean isOutgoingCall = initPeerConnection.getDirection().equals("outgoing");

        mPeerConnectionManager = PeerConnectionManager.getInstance(DROTRApp.getAppContext());
        AudioDeviceManager audioManager;
        if (mPeerConnectionManager.getEventHandler() != null) {
            audioManager = mPeerConnectionManager.getEventHandler();
            mPeerConnectionManager.setLocalRenderer(initPeerConnection.getLocalRenderer(), eglContext);
            mPeerConnectionManager.setRemoteRenderer(initPeerConnection.getRemoteRenderer());
        } else {
            eglContext = initPeerConnection.getEglContext();

            audioManager = AudioDeviceManager.getInstance(DROTRApp.getAppContext());
            audioManager.setDeviceChangeListener((device, availableDevices) -> Log.d(CallsManager.class.getSimpleName(),
                    "handleAcceptChatIntent: " + device.name() + " " + availableDevices.toString()));

            mPeerConnectionManager.setAudioManager(audioManager);
            mPeerConnectionManager.setListener(mPeerConnectionCallback);
            mPeerConnectionManager.createPeerConnection(eglContext, initPeerConnection.getLocalRenderer(),
                    initPeerConnection.getRemoteRenderer());
            mPeerConnectionManager.createLocalStream();
            mPeerConnectionManager.addLocalAudioTrack();
            mPeerConnectionManager.addLocalVideoTrack(isCameraEnabled);

            if (!isOutgoingCall) {
                handleAcceptChatIntent(new AcceptChatRequest(initPeerConnection.getLogin(),
                        initPeerConnection.getContactLogin(), initPeerConnection.getRoom(), initPeerConnection.getType(),
                        isCameraEnabled));
            }
        }
        if (isOutgoingCall) {
            // An outgoing call starts with offerAudio false, and peerAcceptedCall sets it to true
            // when the offer is made.
            offerAudio = false;
        }
        // With one or no audio device, the speaker is forced on and flagged as disabled.
        if (audioManager.getDevices().size() <= 1) {
            speakerEnabled = true;
            speakerDisabled = true;
        } else {
            speakerDisabled = false;
        }

        EventBus.getDefault().post(new UpdateConversationState(offerAudio, speakerEnabled, cameraPaused, true, isCameraEnabled,
                isMicEnabled, eglContext));
    }

    /**
     * Ends the call on the callee side by sending "callreject" to the current peer, which also
     * clears mCallRoom. An Accepted call becomes Ended with its duration, and any other call not
     * already Ended becomes Missed. The finally block clears the ids to empty strings and releases
     * the media and any reconnect wait.
     */
    public void handleLeaveFromCall(LeaveChatRequest leaveChatRequest) {
        eglContext = null;
        isCallActive = false;
        isReadyToSpeak = false;
        soundsHelper.stopRinging(true);

        try {
            destroyOneToOneChat(mCurrentUserId);

            int durationSeconds = notificationHelper.getCallDurationSeconds();
            notificationHelper.hideCallNotification();
            CallMessage message = (CallMessage) MessageRepository.instance.getMessageById(leaveChatRequest.getRoom());
            if (message != null) {
                if (message.getCallState() == CallMessage.CallState.Accepted) {
                    MessageRepository.instance.updateCallState(leaveChatRequest.getRoom(), CallMessage.CallState.Ended, durationSeconds);
                    EventBus.getDefault().post(new UpdateCallState(leaveChatRequest.getAccount(), leaveChatRequest.getRoom(), CallMessage.CallState.Ended, durationSeconds));
                } else if (message.getCallState() != CallMessage.CallState.Ended) {
                    MessageRepository.instance.updateCallState(leaveChatRequest.getRoom(), CallMessage.CallState.Missed, 0);
                    EventBus.getDefault().post(new UpdateCallState(leaveChatRequest.getAccount(), leaveChatRequest.getRoom(), CallMessage.CallState.Missed));

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCurrentUserId = "";
            mCurrentCallRoom = "";
            if (mPeerConnectionManager != null && mPeerConnectionManager.hasPeerConnection()) {
                mPeerConnectionManager.close();
            }
            mPeerConnectionManager = null;
            releaseWaitingLatch();
            holdByPeer = false;
            hold = false;
        }
    }

    private SessionDescription answerToSend = null;

    /**
     * Sends the parked answer once. A send failure is ignored and the answer is dropped either
     * way.
     */
    public void waitAndSendAnswer() {
        if (answerToSend != null) {
            try {
                sendSd(XmppStringUtils.escapeLocalpart(mCurrentUserId) + "@localhost/DROTR",
                        answerToSend.type.canonicalForm(), answerToSend.description, offerAudio, true);
            } catch (Exception ignored) {}
            answerToSend = null;
        }
    }

    /**
     * Set while a phone call is present. It affects auto-declining, ringing and whether accepting
     * ends the phone call.
     */
    boolean hasGcmCall = false;

    /**
     * Puts the active call on hold when a phone call arrives, unless it is already held.
     */
    public void onReceiveGcmCall() {
        hasGcmCall = true;
        if (isCallActive && !hold) {
            holdCall(new HoldCallInternalEvent(true));
        }
    }

    /**
     * Lifts the hold when the phone call ends, including a hold the user had set manually.
     */
    public void onGcmCallEnded() {
        hasGcmCall = false;
        if (isCallActive && hold) {
            holdCall(new HoldCallInternalEvent(false));
        }
    }

    /**
     * Blocks until waitingLatch reaches zero, from its conditions or from releaseWaitingLatch,
     * then renegotiates with tryChangeNetwork2(true). With awaitedNum 0, it renegotiates at once.
     */
    public void waitConditions(int awaitedNum) {
        try {
            if (awaitedNum > 0) waitingLatch.await();
            if (awaitedNum > 1) waitingLatch.await();

            mPeerConnectionManager.tryChangeNetwork2(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSynthesizerEnabledEvent(SpeechSynthesizerService.InitEvent event) {
        synthesizerActive = event.isSuccess();
    }

    public void stopSynthesizer() {
        Intent intent = SpeechSynthesizerService.createActivationIntent(DROTRApp.getAppContext(), false);
        DROTRApp.getAppContext().startService(intent);
    }

    /**
     * Speaks a message only from the current peer while the synthesizer is active. URLs are
     * removed and then emoji are stripped, so a message of only emoji is skipped as blank.
     */
    public void synthesizeNewMessage(String userId, String text) {
        if (mCurrentUserId != null && mCurrentUserId.equals(userId) && synthesizerActive) {
            text = EmojiManager.getInstance().stripEmojis(AppUtils.removeUrls(text));
            if (!text.trim().isEmpty()) {
                Intent intent = SpeechSynthesizerService.createSynthesizeIntent(DROTRApp.getAppContext(), text);
                DROTRApp.getAppContext().startService(intent);
            }
        }
    }

    /**
     * Keeps at most one timer. After 45000 ms it ends the call through invitationRejected, but
     * only if the call is active, still with the same peer and still reconnecting. The task runs
     * on the timer's own thread.
     */
    private void startConnectionTimer(final String login) {
        if (mTimer != null) {
            stopConnectionTimer();
        }

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isCallActive && login.equals(mCurrentUserId) && probeReconnect) {
                    invitationRejected(mCurrentCallRoom);
                }
            }
        }, 45000);
        Log.d("peer_test", "startConnectionTimer() called with: login = [" + login + "]");
    }

    private void stopConnectionTimer() {
        // Cancelling also purges queued tasks, and the field is cleared so a later start creates a
        // new timer.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Collects the rooms of all stored messages and reads the top activity of the running task. It
     * shows the messages notification and badge unless the main activity is on top or the chat
     * with this contact is visible. An empty contact always notifies unless the main activity is
     * on top.
     */
    public void showMissedCallNotification(String contactLogin) {
        try {
            List<AbstractMessage> unreadMessages = MessageRepository.instance.getAllMessages();
            Set<ChatRoom> chatRooms = new HashSet<>();
            for (AbstractMessage unreadMessage : unreadMessages) {
                chatRooms.add(ChatRoomRepository.instance.findRoom(unreadMessage.getPeerId(), false));
            }
            ActivityManager activityManager = (ActivityManager) DROTRApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
            boolean isCurrentChatTop = "com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity".equals(cn.getClassName());
            boolean isMainActivityTop = "com.jalranex.droidtranslator.presentation.ui.activities.MainActivity".equals(cn.getClassName());

            String visibleChatId = AppPreferences.getVisibleExtra(DROTRApp.getAppContext(), "ChatActivity");
            if (!isMainActivityTop) {
                if (!isCurrentChatTop ||
                        TextUtils.isEmpty(contactLogin) ||
                        !contactLogin.equals(visibleChatId)) {
                    notificationHelper.showMessagesNotification(unreadMessages, chatRooms);
                    BadgeHelper.setBadgeCount(DROTRApp.getAppContext(), ChatRoomRepository.instance.getUnreadCount());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCurrentContactLogin() {
        // A null peer is reported as an empty string.
        return mCurrentUserId == null ? "" : mCurrentUserId;
    }

    public String getCurrentCallRoom() {
        return mCurrentCallRoom;
    }

    public String getCurrentCallDirection() {
        return mCurrentCallDirection;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public boolean isSpeakerDisabled() {
        return speakerDisabled;
    }

    public boolean isMicEnabled() {
        return isMicEnabled;
    }

    public boolean isSynthesizerActive() {
        return synthesizerActive;
    }

    public boolean isCameraWasEnabled() {
        return cameraWasEnabled;
    }

    public String getCurrentCallType() {
        return mCurrentCallType;
    }

    public void changeSubtitlesShowed(boolean showed) {
        subtitlesShowed = showed;
    }

    public boolean isSubtitlesShowed() {
        return subtitlesShowed;
    }

    /**
     * Waits for connectivity during a reconnect. Once a network is available it unregisters
     * itself, and it notifies the observer only if the call is still active with the same peer.
     */
    private class NetworkReceiver extends BroadcastReceiver {

        private boolean connected = false;
        private final String contactLogin;
        private final NetworkListener observer;

        NetworkReceiver(String contactLogin, NetworkListener observer) {
            this.contactLogin = contactLogin;
            this.observer = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("peer_test", "NetworkReceiver onReceive");
            // Each broadcast re-checks availability, so a change that still leaves the device
            // offline keeps the receiver registered.
            connected = NetworkUtils.isNetworkAvailable();
            if (connected) {
                DROTRApp.getAppContext().unregisterReceiver(this);
                // Already unregistered here, so it must not be unregistered again when the call closes
                if (networkReceiver == this) {
                    networkReceiver = null;
                }
                if (isCallActive && contactLogin.equals(mCurrentUserId)) {
                    if (observer != null) {
                        observer.onNetworkAvailable();
                    }
                }
            }
        }
    }
}
