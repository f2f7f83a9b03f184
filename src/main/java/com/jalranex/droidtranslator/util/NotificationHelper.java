/*
 * Builds and posts the app's Android notifications: an ongoing in-call notification with a ticking
 * duration, single-message notifications, inbox-style summaries for batches across rooms, and
 * group push events. Call work runs on one single-thread executor and is handed to EventBus
 * subscribers as ShowCallNotification or HideCallNotification events for id 1001, while message
 * notifications are posted directly under id 1002, so each new one replaces the last. The call
 * flow expects showCallNotification first, which creates the CallTimerHandler, then
 * startCallDurationCheck to start ticking, getCallDurationSeconds to read the time and stop
 * ticking, and hideCallNotification to remove it. The context and notificationManager fields are
 * assigned outside this class and must be set before any method runs.
 */
package com.jalranex.droidtranslator.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.UserRepository;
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
import com.jalranex.droidtranslator.model.events.videocall.HideCallNotification;
import com.jalranex.droidtranslator.model.events.videocall.ShowCallNotification;
import com.jalranex.droidtranslator.model.events.videocall.UpdateCallDuration;
import com.jalranex.droidtranslator.model.yougiver.GroupPushInfo;
import com.jalranex.droidtranslator.presentation.ui.activities.CallActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.MainActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.MessagePopUpActivity;
import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiManager;
import com.jalranex.droidtranslator.retrofit_helper.models.users.AffectedUser;
import com.jalranex.droidtranslator.session.AppSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;


public class NotificationHelper {

    /**
     * Channel ids passed to createNotificationChannel; message builders start on messagesChannelId
     * and are then switched to the channel id their caller passes in.
     */
    private final String messagesChannelId = "drotr_messages_channel";
    private final String callsChannelId = "drotr_calls_channel";
    /**
     * Serializes call-notification work, so building, per-second updates and clearing of
     * callNotificationBuilder happen in submission order, off the caller's thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Replaced by startCallDurationCheck only when absent or not running; read by the handler on
     * the main thread and by getCallDurationSeconds.
     */
    private Stopwatch callTimer;
    /**
     * Volatile because it is assigned on the executor thread in showCallNotification and read or
     * cleared from other threads in startCallDurationCheck and getCallDurationSeconds.
     */
    private volatile CallTimerHandler callHandler;
    /**
     * Kept so each tick can rebuild the call notification with new content; null means no call
     * notification is current, and updateCallNotification then posts nothing.
     */
    private NotificationCompat.Builder callNotificationBuilder = null;

    /**
     * Used without null checks by createNotificationChannel, hideCallNotification and
     * cancelMessageNotification, so it has to be assigned before those run.
     */
    NotificationManager notificationManager;
    Context context;

    public void showCallNotification(String callRoomId, User caller, String ice, boolean videoEnabled, String callId, String peerId,
                                     boolean isOwner, boolean isMirrorEnabled, boolean isAudioMuted, boolean isCameraMuted, boolean isSpeakerDisabled) {

        // Nothing is shown when peerId is null or empty, because peerId also supplies the call
        // provider value passed to CallActivity.
        if (!TextUtils.isEmpty(peerId)) {
            executor.execute(() -> {
                String callProvider = peerId;
                // The short values "voice" and "video" become "voice-webrtc" and "video-webrtc";
                // any other value passes through unchanged.
                if (peerId.equals("voice")) {
                    callProvider = "voice-webrtc";
                } else if (peerId.equals("video")) {
                    callProvider = "video-webrtc";
                }

                String callerName = "";
                if (caller != null) {
                    callerName = caller.getName();
                }

                // A handler left from an earlier call gets message 2, which stops its timer and
                // removes its pending ticks, before it is replaced.
                if (callHandler != null) {
                    callHandler.sendEmptyMessage(2);
                    callHandler = null;
                }

                // Bound to the main looper, so ticks and timer changes run on the main thread even
                // though this lambda runs on the executor.
                callHandler = new CallTimerHandler(Looper.getMainLooper(), callerName);

                Intent i = CallActivity.createIntent(context, callRoomId, caller, true, ice, callId, videoEnabled, callProvider, isOwner, isMirrorEnabled, isAudioMuted, isCameraMuted, isSpeakerDisabled);

                // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of a matching
                // existing PendingIntent, so the newest call's parameters win.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notify_call_in_progress);
                contentView.setTextViewText(R.id.call_title, context.getResources().getString(R.string.in_chat_with) + " " + callerName);
                // The duration starts empty and is filled in by ticks through
                // updateCallNotification.
                contentView.setTextViewText(R.id.call_duration, "");

                // setOnlyAlertOnce keeps the once-per-second rebuilds from sounding or vibrating
                // again, and setOngoing keeps the user from swiping the notification away.
                callNotificationBuilder =
                        new NotificationCompat.Builder(context, callsChannelId)
                                .setSmallIcon(R.drawable.in_call_icon)
                                .setContent(contentView)
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .setOnlyAlertOnce(true);

                if (NotificationUtils.isPublicVisibilityRequired()) {
                    callNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                }

                // The channel is created before building so it exists on Android O and later when
                // a subscriber posts the notification.
                createNotificationChannel(callsChannelId, "Calls");

                // Not posted here; subscribers receive the built notification with id 1001, the
                // same id hideCallNotification cancels.
                EventBus.getDefault().post(new ShowCallNotification(callNotificationBuilder.build(), 1001));
            });
        }
    }

    /**
     * Rebuilds the RemoteViews with the caller title and duration text. Running on the executor
     * orders it after showCallNotification's build, and once hideCallNotification has cleared the
     * builder, ticks queued later post nothing.
     */
    private void updateCallNotification(String callerName, String duration){
        executor.execute(() -> {
            if (callNotificationBuilder != null) {
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notify_call_in_progress);
                contentView.setTextViewText(R.id.call_title, context.getResources().getString(R.string.in_chat_with) + " " + callerName);
                contentView.setTextViewText(R.id.call_duration, duration);

                callNotificationBuilder.setContent(contentView);

                EventBus.getDefault().post(new ShowCallNotification(callNotificationBuilder.build(), 1001));
            }
        });
    }

    /**
     * Drives the call clock with three message codes: 0 starts callTimer and sends the first tick,
     * 1 is a tick that publishes the duration and reschedules itself, and 2 stops ticking and the
     * timer. While callTimer is null any message only removes pending ticks.
     */
    private class CallTimerHandler extends Handler {

        private String title;

        CallTimerHandler(Looper looper, String title) {
            super(looper);
            this.title = title;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (callTimer != null) {
                // Codes other than 0, 1 and 2 are ignored.
                switch (message.what) {
                    case 0:
                        callTimer.start();
                        sendEmptyMessage(1);
                        break;
                    case 1:
                        long millis = callTimer.elapsedMillis();
                        // Integer division drops the fraction, e.g. 61500 ms gives 61 seconds.
                        long seconds = millis / 1000;
                        EventBus.getDefault().post(new UpdateCallDuration(seconds));
                        String secs = Long.toString(seconds);
                        String timeString;
                        // Under a minute shows seconds only, e.g. 45 gives "45s"; otherwise whole
                        // minutes and leftover seconds, e.g. 125 gives "2m 5s".
                        if (seconds < 60) {
                            timeString = secs + "s";
                        } else {
                            timeString = Long.toString(seconds / 60) + "m " + Long.toString(seconds % 60) + "s";
                        }
                        updateCallNotification(title, timeString);
                        // Keeps the loop going about once a second until message 2 or a null
                        // callTimer removes the queued tick.
                        sendEmptyMessageDelayed(1, 1000);
                        break;
                    case 2:
                        // Removing queued ticks before stopping keeps a pending message 1 from
                        // reading the timer or rebuilding the notification afterwards.
                        removeMessages(1);
                        callTimer.stop();
                        break;
                }
            } else {
                removeMessages(1);
            }
        }
    }

    public void startCallDurationCheck() {
        Log.d("NOTIFICATION_MANAGER", "startCheckingCallDuration() called");
        // Repeated calls while the timer is running do not reset the clock; only a missing or
        // stopped timer is replaced.
        if (callTimer == null || !callTimer.isRunning()) {
            callTimer = new Stopwatch();
            // Queued on the executor so it runs after pending showCallNotification work that
            // assigns callHandler; if no handler exists by then, this call does not start the
            // timer.
            executor.execute(() -> {
                CallTimerHandler handler = callHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * Returns elapsed whole seconds, or 0 when no timer exists. It also ends the tick loop by
     * sending message 2 to the current handler and dropping it, so it acts as a stop call, not
     * only a getter.
     */
    public int getCallDurationSeconds() {
        long seconds = 0;
        if (callTimer != null) {
            seconds = callTimer.elapsedMillis() / 1000;
        }
        if(callHandler != null){
            callHandler.sendEmptyMessage(2);
            callHandler = null;
        }
        return (int) seconds;
    }

    /**
     * Clearing the builder first on the executor makes later queued tick updates post nothing;
     * then id 1001 is cancelled and subscribers are told to hide it.
     */
    public void hideCallNotification(){
        executor.execute(() -> {
            callNotificationBuilder  = null;
            notificationManager.cancel(1001);
            EventBus.getDefault().post(new HideCallNotification());
        });
    }

    /**
     * Only for rooms whose peer id starts with "group_" is the body prefixed with the sender's
     * name found among the room users, e.g. "Sender: Hello"; a sender not found leaves the body
     * unprefixed.
     */
    private String getNotificationText(ChatRoom room, AbstractMessage msg) {
        String name = "";

        if (room != null && room.getPeerId() != null) {
            if (room.getPeerId().startsWith("group_")) {
                if (room.getUsersInRoom() != null && !room.getUsersInRoom().isEmpty()) {
                    for (User u : room.getUsersInRoom()) {
                        if (u.getUserId().equals(msg.getSender())) {
                            name = u.getName();
                            break;
                        }
                    }
                }
            }
        }
        String body = "";

        // The instanceof chain is checked in order, so a message takes the first matching branch,
        // and an unmatched type gives an empty body.
        if (msg instanceof StickerMessage) {
            body = context.getResources().getString(R.string.sticker_title);
        } else if (msg instanceof FileMessage) {
            body = context.getResources().getString(R.string.file_message_sent);
        } else if (msg instanceof CallMessage) {
            body = context.getResources().getString(R.string.missed_call);
        } else if (msg instanceof TextMessage) {
            TextMessage txtMsg = (TextMessage) msg;
            // The argument order swaps with direction: incoming messages pass the original text
            // first, outgoing ones the translated text first.
            if (txtMsg.getDirection().equals(AbstractMessage.Direction.Incoming)) {
                body = EmojiManager.insertJoiners(txtMsg.getOriginalText(), txtMsg.getTranslatedText());
            } else {
                body = EmojiManager.insertJoiners(txtMsg.getTranslatedText(), txtMsg.getOriginalText());
            }
        } else if (msg instanceof LocationMessage) {
            body = ((LocationMessage) msg).getAddress();
        } else if (msg instanceof ServiceMessage) {
            body = ((ServiceMessage) msg).getServiceMessage();
        } else if (msg instanceof NotificationMessage) {
            body = getNotificationMessageText((NotificationMessage) msg);
        } else if (msg instanceof SendContactMessage) {
            if (msg.getDirection().equals(AbstractMessage.Direction.Incoming)) {
                body = context.getResources().getString(R.string.msg_incoming_contact_title);
            } else {
                body = context.getResources().getString(R.string.msg_outgoing_contact_title);
            }
        }

        if (!name.isEmpty()) {
            body = name + ": " + body;
        }
        return body;
    }

    /**
     * Starts from a generic "New event in group" text that remains only for push types not handled
     * below, or for a presence event whose first user has another affiliation. A MESSAGE prefers
     * the translated text over the raw message, and may yield null when both are missing.
     */
    private String getGroupEventText(GroupPushInfo groupPushInfo){
        String body = "New event in group " + groupPushInfo.getRoomName();
        switch (groupPushInfo.getType()){
            case MESSAGE:
                if (groupPushInfo.getTranslatedMessage() != null) {
                    body = groupPushInfo.getTranslatedMessage();
                } else {
                    body = groupPushInfo.getMessage();
                }
                break;
            case PRESENCE:
                List<AffectedUser> affectedUsers = groupPushInfo.getAffectedUsers();
                if (affectedUsers != null && !affectedUsers.isEmpty()){
                    // Exactly two affected users, or none, give the default group event text with
                    // the room name; otherwise the first user's affiliation decides: "none" means
                    // left the group, "member" means joined.
                    if (affectedUsers.size() == 2){
                        body = context.getResources().getString(R.string.default_new_group_event) + " " + groupPushInfo.getRoomName();
                    } else {
                        AffectedUser user = affectedUsers.get(0);
                        if (user.getAffiliation().equals("none")){
                            body = context.getResources().getString(R.string.msg_user_leave_from_group);
                        } else if (user.getAffiliation().equals("member")){
                            body = context.getResources().getString(R.string.msg_user_join_group);
                        }
                    }
                } else {
                    body = context.getResources().getString(R.string.default_new_group_event) + " " + groupPushInfo.getRoomName();
                }
                break;
            case FILE:
                body = context.getResources().getString(R.string.msg_incoming_file_title);
                break;
            case STICKER:
                body = context.getResources().getString(R.string.sticker_title);
                break;
            case LOCATION:
                body = groupPushInfo.getAddress();
                break;
            case SHARE_CONTACT:
                body = context.getResources().getString(R.string.msg_incoming_contact_title);
                break;
        }

        return body;
    }

    public void showGroupPushNotification(GroupPushInfo groupPushInfo){
        // Nothing is posted, and the screen is not woken, when notifications are disabled
        // globally.
        if (!AppSettings.getInstance().isNotifyEnabled()) {
            return;
        }

        Bitmap avatar = loadAvatar(groupPushInfo.getPeerId());
        String currentId = UserRepository.INSTANCE.getCurrentUserId();
        // A group push always opens MainActivity on tap, and its avatar is loaded from the group's
        // peer id.
        PendingIntent pendingIntent = createMainPendingIntent(currentId);
        createNotificationChannel(messagesChannelId, "Messages");
        String body = getGroupEventText(groupPushInfo);

        // A null body, from a MESSAGE with neither text or a LOCATION without an address, skips
        // both posting and waking the screen.
        if (body != null){
            // The room name becomes the notification title and "sender name: event text" its
            // content text.
            String titleNotify = groupPushInfo.getFromName() + ": " + body;
            buildMessageNotification(groupPushInfo.getRoomName(), titleNotify, pendingIntent, messagesChannelId, avatar, groupPushInfo.getPeerId());

            acquireWakeLock();
        }
    }

    /**
     * Shows the in-app pop-up for the message first, then posts a single notification titled with
     * the room, using the sender's light, vibration and sound settings.
     */
    private void showMessageNotification(AbstractMessage message, ChatRoom room, String channelId, PendingIntent pendingIntent, Bitmap avatar) {
        if (message == null) {
            return;
        }

        String messageText = getNotificationText(room, message);
        MessagePopUpActivity.showPopUp(context, message, room.getPeerId());

        String roomTitle = getRoomTitle(room);
        buildMessageNotification(roomTitle, messageText, pendingIntent, channelId, avatar, message.getSender());
    }

    /**
     * Always posts under id 1002, replacing any earlier single, group push or summary message
     * notification.
     */
    private void buildMessageNotification(String roomTitle, String messageText, PendingIntent pendingIntent,
                                          String channelId, Bitmap avatar, String senderId){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, messagesChannelId)
                .setSmallIcon(R.drawable.unread_message_toolbar_icon)
                .setGroup("group_key_messages")
                .setContentTitle((CharSequence) roomTitle)
                .setContentText(EmojiManager.getInstance().replaceEmojis((CharSequence) messageText))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);

        // Overrides the channel passed to the builder; all shown callers pass messagesChannelId.
        builder.setChannelId(channelId);

        if (avatar != null){
            builder.setLargeIcon(avatar);
        }

        // The settings change fields of the built Notification, so they take effect over whatever
        // the builder set.
        Notification notification = builder.build();
        applyNotificationSettings(notification, senderId);

        if (notificationManager != null) {
            notificationManager.notify(1002, notification);
        }
    }

    private void showMultipleMessagesNotification(List<AbstractMessage> messages, Set<ChatRoom> rooms, String channelId, PendingIntent pendingIntent, Bitmap avatar) {
        // Keeps only non-null rooms whose notifications are enabled for their peer id, keyed by
        // peer id; a message whose room was dropped adds no inbox line.
        Map<String, ChatRoom> chatRoomsMap = new HashMap<>();
        for (ChatRoom room : rooms) {
            if (room != null && AppSettings.getInstance().isNotifyEnabled(room.getPeerId())) {
                chatRoomsMap.put(room.getPeerId(), room);
            }
        }

        // Returns without posting, without the pop-up, when every room is muted or null.
        if (chatRoomsMap.size() == 0) {
            return;
        }

        NotificationCompat.InboxStyle summaryStyle = new NotificationCompat.InboxStyle();
        for (AbstractMessage msg : messages) {
            ChatRoom room = chatRoomsMap.get(msg.getPeerId());
            String body = getNotificationText(room, msg);

            if (room != null) {
                String roomTitle = getRoomTitle(room);
                summaryStyle.addLine(EmojiManager.getInstance().replaceEmojis((CharSequence) (roomTitle + ": " + body)));
            }
        }

        // messages must be non-empty. The newest message, stored last, supplies the sender for the
        // sound and vibration settings, and the pop-up.
        AbstractMessage firstMessage = messages.get(messages.size() - 1);
        String senderId = firstMessage.getSender();
        // The summary text lists kept room titles after a leading space, separated by ";", e.g.
        // rooms A and B give " A;B"; i is 1 only before the first room, so no separator leads.
        // Order follows HashMap iteration.
        StringBuilder title = new StringBuilder(" ");
        int i = 1;
        ChatRoom firsRoom = null;
        for (ChatRoom chatRoom : chatRoomsMap.values()) {
            if (i == 0) {
                title.append(";");
            }
            title.append(getRoomTitle(chatRoom));
            // Remembers the kept room of the newest message, used for the pop-up below.
            if (firstMessage.getPeerId().equals(chatRoom.getPeerId())) {
                firsRoom = chatRoom;
            }
            i = 0;
        }

        // Counts the whole list, including messages from rooms that were dropped above.
        int msgsCount = messages.size();
        summaryStyle.setBigContentTitle(context.getResources().getQuantityString(R.plurals.notify_new_messages, msgsCount, msgsCount));
        summaryStyle.setSummaryText(context.getResources().getQuantityString(R.plurals.notify_new_messages_from, msgsCount, msgsCount) + title.toString());

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, messagesChannelId)
                        .setContentTitle((CharSequence) context.getResources().getQuantityString(R.plurals.notify_new_messages, msgsCount, msgsCount))
                        .setSmallIcon(R.drawable.unread_message_toolbar_icon)
                        .setStyle(summaryStyle)
                        .setGroup("group_key_messages")
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        builder.setChannelId(channelId);

        // The avatar comes from the first room of the caller's set, so it is shown only when
        // exactly one room is kept.
        if (chatRoomsMap.size() == 1 && avatar != null) {
            builder.setLargeIcon(avatar);
        }

        Notification notification = builder.build();

        applyNotificationSettings(notification, senderId);

        if (notificationManager != null) {
            notificationManager.notify(1002, notification);
        }

        // The pop-up is shown only when the newest message's room was kept.
        if (firsRoom != null) {
            MessagePopUpActivity.showPopUp(context, firstMessage, firsRoom.getPeerId());
        }
    }

    public void showMessagesNotification(List<AbstractMessage> messages, Set<ChatRoom> rooms) {
        String currentId = AppPreferences.getCurrentUser(DROTRApp.getAppContext());

        // Nothing is shown without a stored current user id, or when the room set is empty.
        if (!currentId.isEmpty()) {
            Iterator<ChatRoom> iterator = rooms.iterator();
            ChatRoom room;
            AppSettings settings = AppSettings.getInstance();
            if (iterator.hasNext()) {
                room = iterator.next();
                // With a single room, a null or muted room stops here; with several rooms,
                // per-room filtering happens in showMultipleMessagesNotification.
                if (rooms.size() == 1 && (room == null || !settings.isNotifyEnabled(room.getPeerId()))) {
                    return;
                }

                // The avatar and chat intent come from whichever room the iterator returns first.
                Bitmap avatar = room != null ? loadAvatar(room.getPeerId()) : null;

                // One room opens its chat on tap, with MainActivity beneath it; several rooms open
                // MainActivity.
                PendingIntent pendingIntent = rooms.size() == 1 ? createChatPendingIntent(currentId, room.getPeerId()) : createMainPendingIntent(currentId);

                createNotificationChannel(messagesChannelId, "Messages");

                // A single message goes to the single-notification path even when several rooms
                // were passed; any other count builds a summary.
                if (messages.size() == 1) {
                    showMessageNotification(messages.get(0), room, messagesChannelId, pendingIntent, avatar);
                } else {
                    showMultipleMessagesNotification(messages, rooms, messagesChannelId, pendingIntent, avatar);
                }

                acquireWakeLock();
            }
        }
    }

    /**
     * Acts only when the screen is off: the full wake lock with ACQUIRE_CAUSES_WAKEUP turns the
     * screen on and the partial one keeps the CPU awake; both use a 6000 ms timeout, so they
     * release themselves.
     */
    private void acquireWakeLock(){
        PowerManager powerManager = (PowerManager) DROTRApp.getAppContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && !powerManager.isScreenOn()) {
            //noinspection deprecation
            powerManager
                    .newWakeLock(
                            PowerManager.FULL_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.ON_AFTER_RELEASE,
                            "drotr_unread")
                    .acquire(6000);

            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "drotr_unread").acquire(6000);
        }
    }

    /**
     * Each setting is read for the given sender, so per-contact light, vibration and sound choices
     * apply to the notification.
     */
    private void applyNotificationSettings(Notification notification, String senderId) {
        applyLedSettings(notification, senderId);
        applyVibration(notification, senderId);
        applyRingtone(notification, senderId);
    }

    private void applyLedSettings(Notification notification, String senderId) {
        AppSettings settings = AppSettings.getInstance();
        if (settings.isLightIndicationEnabled(senderId)) {
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        } else {
            // With lights disabled, the LED colour is cleared and DEFAULT_LIGHTS and
            // FLAG_SHOW_LIGHTS are left unset.
            notification.ledARGB = 0;
        }
    }

    private void applyVibration(Notification notification, String senderId) {
        AppSettings settings = AppSettings.getInstance();
        // Vibration is suppressed when it is disabled for the sender or when auto-reply is on; a
        // one-element pattern of 0 produces no vibration.
        if (!settings.isVibrationEnabled(senderId) || settings.isAutoReplyMessages()) {
            notification.vibrate = new long[]{0};
        } else {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
    }

    private void applyRingtone(Notification notification, String senderId) {
        AppSettings settings = AppSettings.getInstance();
        Uri ringtoneUri = settings.getNotificationSoundUri(senderId);
        // No sound when the sender has no URI, the URI is the "soundless" marker value, or
        // auto-reply is on.
        if (ringtoneUri == null || ringtoneUri.toString().equals("soundless") || settings.isAutoReplyMessages()) {
            notification.sound = null;
        } else {
            notification.sound = ringtoneUri;
        }
    }

    /**
     * Any exception during loading is printed and yields null, so the notification is shown
     * without a large icon instead of failing.
     */
    private Bitmap loadAvatar(String peerId) {
        Bitmap b = null;
        try {
            b = ImageLoader.getInstance().getAvatarBitmap(peerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Only on Android O and later: creates a group whose id is channelGroup and a high-importance
     * channel whose id is channelName, both labeled with the app name. Repeating the call with an
     * existing id leaves user-changed channel settings in place; earlier versions skip this.
     */
    private void createNotificationChannel(String channelName, String channelGroup){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = channelName;
            NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(channelGroup, context.getResources().getString(R.string.app_name));
            notificationManager.createNotificationChannelGroup(notificationChannelGroup);
            // The user-visible name of the channel.
            CharSequence channelName1 = context.getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName1, importance);
            notificationChannel.setGroup(channelGroup);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            long[] vPattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
            notificationChannel.setVibrationPattern(vPattern);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Uses the room name; when it is null or empty and the room holds exactly one user, that
     * user's name is used, otherwise the title is empty.
     */
    private String getRoomTitle(ChatRoom room) {
        String title = room.getName() == null ? "" : room.getName();
        if (title.isEmpty() && room.getUsersInRoom() != null && !room.getUsersInRoom().isEmpty() && room.getUsersInRoom().size() == 1) {
            title = room.getUsersInRoom().get(0).getName();
        }
        return title;
    }

    public void cancelMessageNotification(){
        // Id 1002 is shared by single, group push and summary message notifications, so this
        // removes whichever is showing.
        notificationManager.cancel(1002);
    }

    /**
     * Picks the first non-null, non-empty value among translated title, title, translated message
     * and message, in that order; all empty gives an empty string.
     */
    private String getNotificationMessageText(NotificationMessage notificationMessage) {
        String message = "";

        if (notificationMessage.getTranslatedTitle() != null && !notificationMessage.getTranslatedTitle().isEmpty()) {
            message = notificationMessage.getTranslatedTitle();
        } else if (notificationMessage.getTitle() != null && !notificationMessage.getTitle().isEmpty()) {
            message = notificationMessage.getTitle();
        } else if (notificationMessage.getTranslatedMessage() != null && !notificationMessage.getTranslatedMessage().isEmpty()) {
            message = notificationMessage.getTranslatedMessage();
        } else if (notificationMessage.getMessage() != null && !notificationMessage.getMessage().isEmpty()) {
            message = notificationMessage.getMessage();
        }

        return message;
    }

    private Intent createMainIntent(String userId) {
        Intent i = new Intent(context, MainActivity.class);
        // Carries the signed-in user id to MainActivity under this extra key.
        i.putExtra("com.jalranex.droidtranslator.login", userId);

        return i;
    }

    /**
     * Builds a back stack of MainActivity then ChatActivity, so Back from the opened chat returns
     * to the main screen; only the chat intent gets the notification flags.
     */
    private PendingIntent createChatPendingIntent(String selfUserId, String chatRoomId) {
        Intent intent = createMainIntent(selfUserId);
        Intent style = ChatActivity.createIntent(context, selfUserId, chatRoomId);
        style = withNotificationFlags(style);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addNextIntent(intent);
        taskStackBuilder.addNextIntent(style);

        return taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createMainPendingIntent(String selfUserId) {
        Intent intent = withNotificationFlags(createMainIntent(selfUserId));
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addNextIntent(intent);
        return taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Changes and returns the given intent: setFlags replaces any earlier flags with CLEAR_TOP, so
     * an existing instance of the target is brought forward with activities above it closed, and
     * the extra tells the target it was opened from a notification.
     */
    private Intent withNotificationFlags(Intent intent) {
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("FROM_NOTIFICATION_KEY", true);
        return intent;
    }
}
