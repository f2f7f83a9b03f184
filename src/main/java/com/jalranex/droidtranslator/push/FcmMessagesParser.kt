/*
 * Turns the string map of an incoming push into stored chat messages, notifications and app
 * events. handlePush first asks PushFilter whether the map has the keys its kind of push needs.
 * Group pushes go through parseGroupPushInfo straight to a group notification. All other pushes
 * are deduplicated by packet id, have their sender looked up or created, and are built into a
 * message whose class is chosen by the "type" key. Call and invite pushes hand off and return
 * early; the rest start the service for the packet, post a NewChatMessage event and show the
 * message notification unless the matching screen is already in front.
 */
package com.jalranex.droidtranslator.push

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.text.Html
import android.util.Log
import com.google.gson.Gson
import com.jalranex.droidtranslator.DROTRApp
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.enums.FileType
import com.jalranex.droidtranslator.data.account.ChatRoomRepository
import com.jalranex.droidtranslator.data.account.MessageRepository
import com.jalranex.droidtranslator.data.account.UserRepository
import com.jalranex.droidtranslator.data.mapper.UserMapper
import com.jalranex.droidtranslator.model.AbstractMessage
import com.jalranex.droidtranslator.model.FileMessage
import com.jalranex.droidtranslator.model.LocationMessage
import com.jalranex.droidtranslator.model.NotificationMessage
import com.jalranex.droidtranslator.model.SendContactMessage
import com.jalranex.droidtranslator.model.ServiceMessage
import com.jalranex.droidtranslator.model.StickerMessage
import com.jalranex.droidtranslator.model.TextMessage
import com.jalranex.droidtranslator.model.events.messaging.DownloadFileInfo
import com.jalranex.droidtranslator.model.events.messaging.NewChatMessage
import com.jalranex.droidtranslator.model.yougiver.GroupPushInfo
import com.jalranex.droidtranslator.model.yougiver.Type
import com.jalranex.droidtranslator.presentation.ui.adapters.MediaType
import com.jalranex.droidtranslator.retrofit_helper.models.users.UserInfo
import com.jalranex.droidtranslator.services.DrotrService_
import com.jalranex.droidtranslator.util.AppPreferences
import com.jalranex.droidtranslator.util.AppUtils
import com.jalranex.droidtranslator.util.BadgeHelper
import com.jalranex.droidtranslator.util.DateUtils
import com.jalranex.droidtranslator.util.FileUtils
import com.jalranex.droidtranslator.util.NotificationHelper_
import com.jalranex.droidtranslator.xmpp.CallsManager
import com.jalranex.droidtranslator.xmpp.CallsManager_
import com.jalranex.droidtranslator.xmpp.UsersManager_
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.text.ParseException
import java.util.Date

class FcmMessagesParser {

    companion object ParserCompanion {
        private const val TAG = "FcmMessagesParser"
    }

    /**
     * Target of Gson when reading the "actions" JSON array; the setters are private, so Gson fills
     * the fields by reflection and other code only reads them.
     */
    class ActionButton{
        var btnTitle: String? = null
            private set
        var btnUrl: String? = null
            private set
    }

    /**
     * Builds the group notification data from a push that PushFilter has already checked for
     * "room_name" and "peer_id", so the !! on "peer_id" cannot fail here. The "type" key selects
     * which extra fields are copied. A missing or unknown type still gives a basic info built from
     * Type.getType.
     */
    private fun parseGroupPushInfo(extras: Map<String, String>): GroupPushInfo {
        val type = extras["type"] ?: ""
        val roomName = extras["room_name"]?: ""
        // Keeps only the part before the first '@', so "alice@host" becomes "alice"; a value
        // without '@' is kept whole.
        val peerId = extras["peer_id"]!!.split("@")[0]
        val senderName = extras["from_name"]?: ""
        org.jxmpp.util.XmppDateTime.parseDate(extras["stamp"])
        var info = GroupPushInfo(peerId, roomName, peerId, senderName, Type.getType(type))
        if (type == Type.PRESENCE.type) {
            // Presence pushes get a fresh info whose sender name is the room name instead of
            // "from_name".
            info = GroupPushInfo(peerId, roomName, peerId, roomName, Type.PRESENCE)
            info.affectedUsers = Gson().fromJson(extras["users"], AffectedUserListType().type)
        } else if (type == Type.MESSAGE.type) {
            // Group text arrives base64-encoded and is decoded here, but the location "message"
            // and "addr" below are stored exactly as sent.
            info.message = extras["message"]?.let { AppUtils.decodeBase64(it) }
            info.translatedMessage = extras["translated_message"]?.let { AppUtils.decodeBase64(it) }
        } else if(type == Type.FILE.type) {
            info.fileName = extras["file_name"]
        } else if (type == Type.LOCATION.type) {
            info.message = extras["message"]
            info.address = extras["addr"]
        }
        return info
    }

    /**
     * Handles one push map and does nothing at all when PushFilter rejects it. The order matters:
     * the duplicate check runs before any message is built, and the sender is created before the
     * per-type branch reads its userId.
     */
    fun handlePush(context: Context, extras: Map<String, String>) {

        if (PushFilter.isSupportedPush(extras)) {
            // groupchat
            if (extras.containsKey("sended_from") && extras["sended_from"] == "groupchat") {
                val info = parseGroupPushInfo(extras)
                NotificationHelper_.getInstance(context).showGroupPushNotification(info)
                // Refreshes the launcher badge from the rooms' unread count after the group
                // notification, since this path returns before the shared badge update at the end.
                BadgeHelper.setBadgeCount(DROTRApp.getAppContext(), ChatRoomRepository.getUnreadCount().toLong())
                return
            }

            val usersManager = UsersManager_.getInstance_(context)
            val packetId = extras["id"]
            // A packet already in the repository ends processing here, so a repeated push neither
            // saves nor notifies twice. Call pushes need no "id", and with a null packetId this
            // check is skipped.
            if (packetId != null && MessageRepository.hasMessage(packetId)) return
            val date = org.jxmpp.util.XmppDateTime.parseDate(extras["stamp"])
            val type = extras["type"]
            val peerId = extras["peer_id"]!!.split("@")[0]
            val receiver = AppPreferences.getCurrentUser(DROTRApp.getAppContext())
            // "sender" is present for every push that reaches this line, because both the call
            // check and the default check in PushFilter require it.
            val sender = Gson().fromJson(extras["sender"], UserInfo::class.java)
            val login = sender.jid.split("@")[0]

            // Unknown senders are built from the pushed UserInfo, bound to the current account and
            // registered through usersManager before the message is saved. A sender that is
            // already stored keeps its saved data.
            var user = UserRepository.getUserById(login)
            if (user == null) {
                user = UserMapper.userFromInfo(login, sender)
                user?.account = receiver
                if (extras["sended_from"] == "user" && user != null) {
                    user.state = 1
                }
                if (user != null) {
                    usersManager.addUserAndCreateDialog(user)
                }
            }

            val jsender = user?.userId

            // carries the push type unless a text message replaces it with its translation
            var previewText: String? = type
            Log.e("call_test", "push type: "+type)
            when (type) {
                "message" -> {
                    val message = TextMessage()

                    // The texts arrive base64-encoded; the translation may come back null, which
                    // is why the next HTML step falls back to an empty string.
                    val translatedText = AppUtils.decodeBase64(extras["translated_message"])
                    val originalText = AppUtils.decodeBase64(extras["message"])
                    val autoreplyEndTime =
                        if (extras["sended_from"] == "autoresponder")
                            DateUtils.parseTime(extras["end_date"], "yyyy-MM-dd HH:mm")
                        else null

                    val origin = Html.fromHtml(originalText).toString()
                    val translate = Html.fromHtml(translatedText ?: "").toString()

                    message.type = 1
                    message.sender = jsender
                    message.receiver = receiver
                    message.direction = AbstractMessage.Direction.Incoming
                    message.state = 2
                    message.packetId = packetId
                    message.date = date
                    message.peerId = peerId
                    message.autoReplyEndTime = autoreplyEndTime
                    // The link preview comes from the original text first and from the translation
                    // only when the original holds no URL. "NONE_URL" marks a message without a
                    // preview. Only these URL branches store the HTML-stripped text; the plain
                    // branch keeps the decoded strings as they are.
                    if (AppUtils.isUrl(origin)) {
                        val url = AppUtils.extractUrl(origin)
                        message.linkPreviewUrl = url ?: "NONE_URL"
                        message.originalText = origin
                        message.translatedText = translate

                    } else if (AppUtils.isUrl(translate)) {
                        val url = AppUtils.extractUrl(translate)
                        url?.also { message.linkPreviewUrl = it; message.originalText = translate }
                            ?: run { message.linkPreviewUrl = "NONE_URL" }

                        message.originalText = origin
                        message.translatedText = translate
                    } else {
                        message.originalText = originalText
                        message.translatedText = translatedText
                        message.linkPreviewUrl = "NONE_URL"
                    }

                    previewText = message.translatedText
                    var showNotification = true
                    // When a call with this same contact is running, the message is saved without
                    // a notification, its display and state fields are set to other values, and
                    // its text goes to the call manager instead.
                    if (CallsManager.isCallActive) {
                        val callsManager = CallsManager_.getInstance_(DROTRApp.getAppContext())
                        if (callsManager.currentContactLogin == peerId) {
                            showNotification = false
                            message.displayed = 1
                            message.state = 3
                            CallsManager_.getInstance_(DROTRApp.getAppContext())
                                .synthesizeNewMessage(jsender, previewText)
                        }
                    }
                    MessageRepository.saveMessage(message, showNotification)
                }
                "file" -> {
                    val message = FileMessage()
                    val filename = extras["file_name"]
                    val size = extras["file_size"]
                    // Voice files go to the audio records directory and everything else to the
                    // files directory. Only the last path segment of the pushed name is kept, so
                    // "a/b/rec.m4a" becomes that directory plus "/rec.m4a".
                    val isVoice = FileUtils.isAudioMessageFile(filename)
                    val fromDir =
                        if (isVoice) FileUtils.getAudioRecordsDirectory() else FileUtils.getFilesDirectory()
                    val destination = fromDir + File.separator + filename?.let { File(it).name }

                    message.sender = jsender
                    message.receiver = receiver
                    // Uses the time the push is handled, not the "stamp" value that the other
                    // branches store.
                    message.date = Date()
                    message.direction = AbstractMessage.Direction.Incoming
                    message.packetId = packetId
                    message.state = 0
                    message.peerId = peerId
                    message.fileName = filename
                    message.filePath = destination
                    // A missing size gives 0; a non-numeric size throws NumberFormatException.
                    message.fileSize = size?.toLong() ?: 0
                    // Images get FileType.OTHER, keep state 0 and get type 7. Every other file
                    // gets its resolved FileType, state 2 and type 2.
                    val type =
                        if (MediaType.fromFileName(filename) == MediaType.Image) FileType.OTHER
                        else FileType.resolver.fromFileName(filename)

                    message.setExtension(type.name)

                    if (MediaType.fromFileName(filename) != MediaType.Image) {
                        message.state = 2
                    }

                    message.type =
                        if (MediaType.fromFileName(message.fileName) == MediaType.Image) 7
                        else 2

                    MessageRepository.saveMessage(message)
                    // Only voice messages post a download request, and only after the message has
                    // been saved.
                    if (isVoice) {
                        EventBus.getDefault()
                            .post(
                                DownloadFileInfo(
                                    peerId,
                                    message.packetId,
                                    message.filePath,
                                    message.fileSize
                                )
                            )
                    }
                }
                "location" -> {
                    val message = LocationMessage()
                    message.packetId = packetId
                    message.peerId = peerId
                    message.sender = jsender
                    message.date = date
                    message.receiver = receiver
                    message.direction = AbstractMessage.Direction.Incoming
                    message.state = 2

                    message.address = extras["address"]
                    // Missing coordinates become 0.0, while malformed ones throw
                    // NumberFormatException. The address is read from "address", not "addr" as in
                    // group pushes.
                    message.latitude = extras["lat"]?.toDouble() ?: 0.0
                    message.longitude = extras["lon"]?.toDouble() ?: 0.0

                    message.type = 10
                    MessageRepository.saveMessage(message)
                }
                "new_contact" -> {
                    val format = DROTRApp.getAppContext().getString(R.string.format_joined_drotr)
                    // Puts the sender's display name into the localized "joined" text.
                    val joinedText = String.format(format, user?.name)
                    val message = ServiceMessage(joinedText, 16)
                    message.sender = jsender
                    message.receiver = receiver
                    message.peerId = peerId
                    message.date = date
                    message.packetId = packetId

                    message.direction = AbstractMessage.Direction.Incoming
                    message.state = 2
                    message.type = 16
                    MessageRepository.saveMessage(message)
                }
                "invite" -> {
                    // An invite only starts the service and returns, which skips the event, the
                    // notification and the badge update.
                    val service_intent = Intent(context, DrotrService_::class.java)
                    DrotrService_.startServiceCompat(context, service_intent)
                    return
                }
                "share_contact" -> {
                    val message = SendContactMessage()
                    message.packetId = packetId
                    message.peerId = peerId
                    message.receiver = receiver
                    message.sender = jsender
                    message.date = date
                    message.name = extras["name"]
                    message.direction = AbstractMessage.Direction.Incoming
                    message.state = 2
                    // Keeps the "avatar_id" value as the shared contact's jid.
                    message.contactJid = extras["avatar_id"]
                    message.type = 23
                    val emails = extras["email"]
                    // Emails and phones are JSON arrays of strings. A missing or empty value
                    // leaves the list unset.
                    if (emails != null && emails.isNotEmpty()) {
                        val emailsArr = Gson().fromJson(emails, Array<String>::class.java)
                        message.emails = emailsArr.asList()
                    }
                    val phones = extras["phones"]
                    if (phones != null && phones.isNotEmpty()) {
                        val phonesArr = Gson().fromJson(phones, Array<String>::class.java)
                        message.phones = phonesArr.asList()
                    }
                    MessageRepository.saveMessage(message, true)
                }
                "call" -> {
                    // Passes the raw "peer_id", with its '@' part, and the full sender jid to the
                    // call manager, then returns before any event or notification.
                    CallsManager_.getInstance_(context)
                        .handlePushInvitation(
                            extras["peer_id"],
                            sender.jid,
                            extras["call_type"]
                        )
                    return
                }
                "notifications" -> {
                    val message = NotificationMessage()
                    val actionsStr = extras["actions"]
                    // Only the first action button is kept; a missing or blank "actions" value
                    // leaves both button fields null.
                    if (actionsStr?.isNotBlank() == true) {
                        val actionsArr =
                            Gson().fromJson(actionsStr, Array<ActionButton>::class.java)
                        val actions = actionsArr.asList()
                        message.btnTitle = actions.firstOrNull()?.btnTitle
                        message.btnUrl = actions.firstOrNull()?.btnUrl
                    }

                    message.peerId = peerId
                    message.receiver = receiver
                    message.sender = jsender
                    message.date = date
                    message.packetId = packetId
                    message.state = 2
                    message.message = extras["message"]
                    message.title = extras["title"]
                    message.headerUrl = extras["header_url"]
                    message.imageUrl = extras["image_url"]
                    message.translatedTitle = extras["translated_title"]
                    message.translatedMessage = extras["translated_message"]
                    message.type = 22
                    // Marks the sending user as hidden before the notification message is saved.
                    jsender?.also { UserRepository.setUserHidden(it, true) }
                    MessageRepository.saveMessage(message, true)
                }
                "sticker" -> {
                    val message = StickerMessage()
                    message.packetId = packetId
                    message.date = date
                    message.receiver = receiver
                    message.peerId = peerId
                    message.sender = jsender
                    message.boxName = extras["box_name"]
                    // Integer.parseInt throws NumberFormatException on a missing or non-numeric
                    // sticker id or price. Kotlin's null-safe equals makes a missing "free" value
                    // count as not free.
                    message.stickerId = Integer.parseInt(extras["sticker_id"])
                    message.author = extras["author"]
                    message.isFree = extras["free"].equals("1")
                    message.price = Integer.parseInt(extras["price"])
                    message.direction = AbstractMessage.Direction.Incoming
                    message.state = 2
                    message.type = 17
                    MessageRepository.saveMessage(message)
                }
                else -> {
                    // An unknown type still continues to the service start, the event and the
                    // notification below.
                    Log.e(TAG,"unknown push type")
                }
            }

            // The service is told which packet to deal with only when the push carried an id.
            if (packetId != null) {
                startDrotrServiceForPacket(context, login, packetId)
            }
            // The event carries previewText, which is the push type or, for text messages, the
            // translation.
            EventBus.getDefault().post(
                NewChatMessage(
                    peerId,
                    false,
                    null,
                    false,
                    previewText,
                    jsender,
                    packetId
                )
            )

            val visibleActivity = AppPreferences.getVisibleExtra(
                DROTRApp.getAppContext(), "ChatActivity"
            )
            val am =
                DROTRApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // getRunningTasks(1) returns at most one task, the most recent one.
            val taskInfo = am.getRunningTasks(1)
            // No task (the app has no activity) means no screen of the app is on top.
            val componentInfo = taskInfo.firstOrNull()?.topActivity
            val isChatRoomTop = componentInfo?.className == "com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity"
            // No notification is shown while the main list is in front, or while a chat with this
            // same peer is in front, and only when the app is in the foreground. This return also
            // skips the badge update.
            if ((componentInfo?.className == "com.jalranex.droidtranslator.presentation.ui.activities.MainActivity" && DROTRApp.inForeground)) {
                return
            } else if (isChatRoomTop && visibleActivity == peerId && DROTRApp.inForeground) {
                return
            }
            // The notification is built from every message returned by getAllMessages, together
            // with the set of rooms those messages belong to. Only ParseException is caught; the
            // finally block refreshes the badge even when another exception escapes.
            try {
                val notificationHelper = NotificationHelper_.getInstance(context)
                val unreadMessages = MessageRepository.getAllMessages()
                val contacts = unreadMessages.asSequence().map {
                    ChatRoomRepository.findRoom(it.peerId, false)
                }.toSet()
                notificationHelper.showMessagesNotification(
                    unreadMessages,
                    contacts
                )
            } catch (e: ParseException) {
                e.printStackTrace()
            } finally {
                BadgeHelper.setBadgeCount(DROTRApp.getAppContext(), ChatRoomRepository.getUnreadCount().toLong())
            }
        }
    }

    /**
     * Starts the service with the sender login and packet id as extras; startServiceCompat is
     * given the intent to start.
     */
    private fun startDrotrServiceForPacket(context: Context, login: String, packet: String) {
        val service_intent = Intent(context, DrotrService_::class.java)
        service_intent.putExtra("peer_id", login)
        service_intent.putExtra("packet_id", packet)
        DrotrService_.startServiceCompat(context, service_intent)
    }
}
