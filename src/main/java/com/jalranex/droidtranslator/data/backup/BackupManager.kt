/*
 * Builds a snapshot of the local Room database as a SyncResponse and writes such a snapshot back.
 * createBackup reads messages, users, chat rooms and chat membership rows, turns each row into its
 * record type, and collects the local paths of file attachments along the way. The current user's
 * JID from AppPreferences tags the snapshot and every chat record. restoreBackup applies a
 * snapshot in a fixed order: users, then chat rooms, then contacts, then messages not already
 * stored. The private converters map entity fields onto record fields and back, so a field mapped
 * in only one direction does not survive a backup and restore.
 */
package com.jalranex.droidtranslator.data.backup

import com.jalranex.droidtranslator.DROTRApp
import com.jalranex.droidtranslator.data.account.ChatRoomRepository
import com.jalranex.droidtranslator.data.dto.ChatRoomRecord
import com.jalranex.droidtranslator.data.dto.ContactRecord
import com.jalranex.droidtranslator.data.dto.MessageRecord
import com.jalranex.droidtranslator.data.dto.SyncResponse
import com.jalranex.droidtranslator.data.dto.UserRecord
import com.jalranex.droidtranslator.data.codec.CallDurationCodec
import com.jalranex.droidtranslator.data.codec.FileInfoCodec
import com.jalranex.droidtranslator.data.codec.LocationCodec
import com.jalranex.droidtranslator.data.codec.StickerSerializer
import com.jalranex.droidtranslator.data.langs.LangsSerializer
import com.jalranex.droidtranslator.data.datasource.local.AppRoomDatabase
import com.jalranex.droidtranslator.data.datasource.local.dao.ChatDao
import com.jalranex.droidtranslator.data.datasource.local.dao.MessageDao
import com.jalranex.droidtranslator.data.datasource.local.dao.TranslationDao
import com.jalranex.droidtranslator.data.datasource.local.dao.UserDao
import com.jalranex.droidtranslator.data.datasource.local.entity2.Conversation
import com.jalranex.droidtranslator.data.datasource.local.entity2.Message2
import com.jalranex.droidtranslator.data.datasource.local.entity2.Participant2
import com.jalranex.droidtranslator.data.datasource.local.entity2.PeerMember
import com.jalranex.droidtranslator.data.datasource.local.entity2.Translation
import com.jalranex.droidtranslator.data.datasource.local.entity.UserWithPhones
import com.jalranex.droidtranslator.model.ChatRoom
import com.jalranex.droidtranslator.model.EmailModel
import com.jalranex.droidtranslator.model.PhoneModel
import com.jalranex.droidtranslator.util.AppPreferences
import com.jalranex.droidtranslator.util.JidUtils
import com.jalranex.droidtranslator.util.MessageStatusHelper

object BackupManager {
    @JvmField val instance = this

    /**
     * The DAOs are fetched when the object is first initialized, so AppRoomDatabase.database must
     * be usable before any member of BackupManager is first touched.
     */
    private val userDao: UserDao = AppRoomDatabase.database.userDao()
    private val messageDao: MessageDao = AppRoomDatabase.database.messageDao()
    private val chatRoomDao: TranslationDao = AppRoomDatabase.database.translationDao()
    private val contactDao: ChatDao = AppRoomDatabase.database.chatDao()

    fun createBackup(): SyncResponse {
        // mediaPaths is filled as a side effect of getMessagesWithFiles, so it is complete only
        // after that call returns; it gets one entry per message with a non-empty local path,
        // duplicates included.
        val mediaPaths = mutableListOf<String>()
        val newMessages = getMessagesWithFiles(mediaPaths)
        val users = getUsers()
        val chats = getChats()
        val contacts = getChatContacts()

        val backupModel = SyncResponse(
            JidUtils.toJid(AppPreferences.getCurrentUser(DROTRApp.getAppContext())),
            newMessages, users, chats, contacts, mediaPaths)
        return backupModel
    }

    fun restoreBackup(backupModel: SyncResponse) {
        // Each user is inserted through insertUser, which also registers a ONE_TO_ONE room for
        // every user row the DAO accepts.
        backupModel.users.forEach { restoreUser ->
            insertUser(restoreUser)
        }
        for (chatRoom in backupModel.chatRooms) {
            // The local part of the peer JID is the key used for chat rooms in chatRoomDao; a room
            // with a null peer JID or a null last message id is skipped entirely.
            val participants = chatRoom.peerJid?.let { JidUtils.getLocalPart(it) }
            val prevMsgId = chatRoom.lastMessageId
            if (participants != null && prevMsgId != null) {
                // group chats that are not stored yet are created from the backup
                if (participants.startsWith("group_") && !chatRoomDao.exists(participants)) {
                    chatRoomDao.insertTranslation(toChatEntity(chatRoom))
                    // continue skips updateScore for a newly created group room, so its unread
                    // count from the backup is not applied; toChatEntity sets no unread count.
                    continue
                }
                // A room that is not a new group room is only updated, never created: if no row
                // exists for the key, its last message id and unread count from the backup are
                // dropped.
                if (chatRoomDao.getValue(participants) != null) {
                    chatRoomDao.updateScore(participants, prevMsgId, chatRoom.unreadCount)
                }
            }
        }
        // Null contacts make insertContact return -1 without touching the database.
        backupModel.contacts.forEach { contact ->
            insertContact(contact)
        }
        // Because the sequence is lazy, each message is checked with getPacketText just before its
        // own insert, after earlier messages in the list have been written. A message whose id
        // already has stored text is skipped.
        backupModel.messages
            .asSequence()
            .filterNot { messageDao.getPacketText(it.messageId) != null }
            .forEach { message ->
                insertMessage(message)
            }
    }

    private fun getMessagesWithFiles(mediaPaths: MutableList<String>): List<MessageRecord> {
        val allMessages = messageDao.getAllMessages()
        // message types 19 and 22-24 are left out of the backup
        return allMessages
            .asSequence()
            .filter { it.status != 22 }
            .filter { it.status != 23 }
            .filter { it.status != 24 }
            .filter { it.status != 19 }
            .map { m ->
                val messageRecord = toMessageRecord(m)
                // localPath is non-empty only for file statuses whose payload decoded (see
                // toMessageRecord). For example, a status 5 message whose FileInfo path is
                // "/x/a.jpg" adds that path, while a status 3 message adds nothing.
                val filePath = messageRecord.localPath
                if (filePath.isNotEmpty()) {
                    mediaPaths.add(filePath)
                }
                messageRecord
            }
            .toList()
    }

    private fun getUsers(): List<UserRecord?> {
        // An entry is null when toUserRecord finds the entity or its phone list missing; such
        // nulls are kept in the returned list.
        return userDao.getAllConversations().map { toUserRecord(it) }
    }

    private fun getChats(): List<ChatRoomRecord> {
        val result = mutableListOf<ChatRoomRecord>()
        val db = AppRoomDatabase.database
        // The WHERE tests on m.TYPE are never true when the LEFT JOIN finds no message, because
        // comparisons with NULL fail. Rooms with no matching last message are therefore dropped,
        // as are rooms with an empty LAST_MSG_ID.
        db.query("select cr.TYPE, cr.UNREAD_COUNT, cr.PEER_ID, cr.OWNER_ID, cr.TITLE, m.OUT, m.DATE, m.ORIG_TXT, m.PACKET_ID, m.TYPE from CHAT_ROOMS cr " +
                "left JOIN MESSAGES m on m.PACKET_ID = cr.LAST_MSG_ID " +
                "where cr.LAST_MSG_ID <> '' and m.TYPE <> 23 and m.TYPE <> 24 and m.TYPE <> 22 and m.TYPE <> 19", null).use {
            while (it.moveToNext()) {
                // Only the original text gets a fallback: null becomes an empty string, while the
                // other string columns are passed through as read.
                val msgText = it.getString(it.getColumnIndex("orig_txt")) ?: ""
                result.add(ChatRoomRecord(
                    JidUtils.toJid(AppPreferences.getCurrentUser(DROTRApp.getAppContext())),
                    JidUtils.toJid(it.getString(it.getColumnIndex("owner_id"))),
                    JidUtils.toJid(it.getString(it.getColumnIndex("peer_id"))),
                    it.getString(it.getColumnIndex("type")),
                    it.getString(it.getColumnIndex("title")),
                    it.getString(it.getColumnIndex("packet_id")),
                    msgText,
                    it.getLong(it.getColumnIndex("date")),
                    it.getInt(it.getColumnIndex("out")) == 1,
                    it.getInt(it.getColumnIndex("unread_count"))
                ))
            }
        }
        return result
    }

    private fun getChatContacts(): List<ContactRecord> {
        val userContacts = mutableListOf<ContactRecord>()
        val db = AppRoomDatabase.database
        // Every row of CHATS_AND_USERS becomes one ContactRecord: user_id and peer_id are turned
        // into JIDs, and role is copied as is.
        db.query("select * from CHATS_AND_USERS", null).use {
            while (it.moveToNext()) {
                userContacts.add(ContactRecord(
                    JidUtils.toJid(it.getString(it.getColumnIndex("user_id"))),
                    JidUtils.toJid(it.getString(it.getColumnIndex("peer_id"))),
                    it.getString(it.getColumnIndex("role"))
                ))
            }
        }
        return userContacts
    }

    private fun insertUser(userRecord: UserRecord): Long {
        val userWithPhones = toUserEntity(userRecord)
        if (userWithPhones != null) {
            val userEntityId = userDao.saveUserAndParticipants(userWithPhones)
            // -1 from saveUserAndParticipants means no room is added. Any other id adds a
            // ONE_TO_ONE room for the user's JID through ChatRoomRepository.
            if (userEntityId != -1L) {
                val chatRoom = ChatRoom("ONE_TO_ONE")
                val login = userRecord.getUserJid()
                ChatRoomRepository.addRoom(chatRoom, login)
            }
            return userEntityId
        } else {
            return -1L
        }
    }

    private fun insertContact(contact: ContactRecord?): Long {
        if (contact == null) {
            return -1L
        }
        // The argument order is peer JID, user JID, then localName; the DAO's result is returned
        // unchanged.
        val peerMember = PeerMember(
            contact.getPeerJid(), contact.getUserJid(), contact.localName)
        return chatRoomDao.insertMember(peerMember)
    }

    private fun insertMessage(message: MessageRecord): Long {
        val messageEntity = toMessageEntity(message)
        // toMessageEntity returns null for a null record and for view types 19 and 22 to 24, and
        // those give -1 here.
        if (messageEntity != null) {
            return messageDao.insertMessage(messageEntity)
        }
        return -1L
    }

    /**
     * The status chooses which group of payload fields is filled. A field is set only when the
     * status matches its group and the payload decoded to non-null; otherwise it takes "", 0, 0L
     * or 0.0. For example, status 10 with a payload fills latitude, longitude and contentType, and
     * leaves the file and sticker fields at their defaults.
     */
    private fun toMessageRecord(message: Message2): MessageRecord {
        val record = MessageRecord()
        val isFile = message.status == 2 ||
                message.status == 5 ||
                message.status == 7 ||
                message.status == 8
        val isCall = message.status == 3 ||
                message.status == 6
        val isLocation = message.status == 10 ||
                message.status == 11
        val isSticker = message.status == 17 ||
                message.status == 18
        // A null payload leaves contentModel null, so every typed field below falls back to its
        // default.
        val contentModel = message.payload?.let {
            MessageCodec.decode(message.status, it)
        }
        record.peerJid = JidUtils.toJid(message.body)
        record.senderJid = JidUtils.toJid(message.sender)
        record.receiverJid = JidUtils.toJid(message.recipient)
        record.body = message.mimeType
        record.bodyTranslated = message.extra
        record.outgoing = message.isRead
        record.timestamp = message.timestamp
        record.delivered = message.isStarred
        // state comes from retryCount alone, while callType further down depends on both status
        // and retryCount.
        record.state = MessageStatusHelper.toStatusCategory(message.retryCount)
        record.messageId = message.peerId
        // mediaPath holds the type name for the status. On restore, getMessageViewType recovers
        // the status from mediaPath, fileName and outgoing, so those three must round trip
        // unchanged.
        record.mediaPath = MessageStatusHelper.getTypeName(message.status)
        record.fileId = if (isFile && contentModel != null)
            message.peerId else ""
        record.fileName = if (isFile && contentModel != null)
            (contentModel as FileInfoCodec.FileInfo).name else ""
        record.fileSize = if (isFile && contentModel != null)
            (contentModel as FileInfoCodec.FileInfo).size else 0L
        record.localPath = if (isFile && contentModel != null)
            (contentModel as FileInfoCodec.FileInfo).path else ""
        record.contentType = if (isLocation && contentModel != null)
            message.extra else ""
        record.latitude = if (isLocation && contentModel != null)
            (contentModel as LocationCodec.Location2).latitude else 0.0
        record.longitude = if (isLocation && contentModel != null)
            (contentModel as LocationCodec.Location2).longitude else 0.0
        record.stickerAuthor = if (isSticker && contentModel != null)
            (contentModel as StickerSerializer.StickerModel2).author else ""
        // The boolean free flag is stored as 1 or 0.
        record.stickerFree = if (isSticker && contentModel != null &&
                (contentModel as StickerSerializer.StickerModel2).free) 1 else 0
        record.stickerBoxName = if (isSticker && contentModel != null)
            (contentModel as StickerSerializer.StickerModel2).boxName else ""
        record.stickerPrice = if (isSticker && contentModel != null)
            (contentModel as StickerSerializer.StickerModel2).price else 0.0
        record.stickerId = if (isSticker && contentModel != null)
            (contentModel as StickerSerializer.StickerModel2).stickerId.toLong() else 0L
        record.callDuration = if (isCall && contentModel != null)
            (contentModel as CallDurationCodec.CallDuration).duration else 0L
        record.callType = MessageStatusHelper.toDeliveryStatus(message.status, message.retryCount)
        return record
    }

    /**
     * Returns null when the entity or its phone list is missing. Phone rows are split by status
     * "EMAIL" or "PHONE", and rows with any other status are dropped.
     */
    private fun toUserRecord(userRecord: UserWithPhones): UserRecord? {
        val conversation = userRecord.userEntity
        val phones = userRecord.phonesEmails
        if (conversation == null || phones == null) {
            return null
        }
        val emails = phones
            .filter { it.status == "EMAIL" }
            .map { EmailModel(it.avatarUrl, it.email) }
            .toList()
        val phonesList = phones
            .filter { it.status == "PHONE" }
            .map { PhoneModel(it.avatarUrl, it.email) }
            .toList()
        // The avatar bytes hold serialized language data; a null avatar gives an empty language
        // list.
        val avatarData = conversation.avatar
        var addLangs: List<String> = listOf()
        if (avatarData != null) {
            addLangs = LangsSerializer.deserialize(avatarData).additionalLangs
        }
        // Both JIDs are built by appending "@localhost". lastSeen is written as its decimal string
        // and parsed back in toUserEntity. The final rank-like argument is always 0.
        return UserRecord(
            "${conversation.draft}@localhost",
            "${conversation.name}@localhost",
            conversation.description,
            emails, phonesList,
            conversation.lastMessage,
            conversation.color,
            conversation.peerId,
            addLangs,
            "${conversation.lastSeen}",
            conversation.description,
            conversation.icon,
            conversation.unreadCount,
            0)
    }

    /**
     * The view type is recomputed from the record rather than copied, and it becomes the entity's
     * status.
     */
    private fun toMessageEntity(message: MessageRecord?): Message2? {
        if (message == null) {
            return null
        }
        val entity = Message2()
        val messageViewType = MessageStatusHelper.getMessageViewType(
            message.mediaPath,
            message.fileName,
            message.outgoing
        )
        if (messageViewType == 22) {
            return null
        }
        if (messageViewType == 23) {
            return null
        }
        if (messageViewType == 24) {
            return null
        }
        if (messageViewType == 19) {
            return null
        }
        val isFile = messageViewType == 2 ||
                messageViewType == 5 ||
                messageViewType == 7 ||
                messageViewType == 8
        val isLocation = messageViewType == 10 ||
                messageViewType == 11
        entity.peerId = message.messageId
        entity.body = message.peerJid
        entity.sender = message.senderJid
        entity.recipient = message.receiverJid
        entity.isRead = message.outgoing
        entity.timestamp = message.timestamp
        entity.status = messageViewType
        // retryCount is rebuilt from state together with whether the view type is a file type.
        entity.retryCount = MessageStatusHelper.toSendStatus(
            message.state, isFile)
        entity.mimeType = message.body
        // This mirrors toMessageRecord, where contentType is taken from extra only for location
        // messages.
        val messageExtra = if (isLocation)
            message.contentType else message.bodyTranslated
        entity.extra = messageExtra
        // The payload is re-encoded from the view type and the whole record, not copied from the
        // backup.
        entity.payload = MessageCodec.encode(messageViewType, message)
        entity.isStarred = message.delivered
        return entity
    }

    /**
     * Reverses toUserRecord. Each email and phone becomes a Participant2 named after the user JID:
     * its value goes to avatarUrl and its type to email, the same two fields toUserRecord reads
     * back.
     */
    private fun toUserEntity(userRecord: UserRecord?): UserWithPhones? {
        if (userRecord == null) {
            return null
        }
        val conversation = Conversation()
        conversation.draft = userRecord.getAccountJid()
        conversation.name = userRecord.getUserJid()
        conversation.description = userRecord.displayName
        conversation.lastMessage = userRecord.jobTitle
        conversation.color = userRecord.department
        // A timezone string that is not a number becomes 0. For example, "1700" gives 1700 and
        // "abc" gives 0.
        val lastSeen = userRecord.timezone.toLongOrNull()
        conversation.lastSeen = lastSeen ?: 0L
        conversation.icon = userRecord.status
        conversation.unreadCount = userRecord.rank
        val phonesList = mutableListOf<Participant2>()
        userRecord.emails.forEach { email ->
            val participant = Participant2()
            participant.name = conversation.name
            participant.status = "EMAIL"
            participant.avatarUrl = email.email
            participant.email = email.type
            phonesList.add(participant)
        }
        userRecord.phones.forEach { phone ->
            val participant = Participant2()
            participant.name = conversation.name
            participant.status = "PHONE"
            participant.avatarUrl = phone.phone
            participant.email = phone.type
            phonesList.add(participant)
        }
        var avatarData: ByteArray? = null
        val addLanguages = userRecord.additionalLanguages
        // A null language list leaves avatar null, while an empty list is still serialized.
        if (addLanguages != null) {
            avatarData = LangsSerializer.serialize(LangsSerializer.LangsModel(addLanguages))
        }
        conversation.avatar = avatarData
        return UserWithPhones(conversation, phonesList)
    }

    /**
     * Used by restoreBackup for group rooms missing locally. transcription is always empty, and
     * sourceLanguage is the local part of the owner JID.
     */
    fun toChatEntity(chat: ChatRoomRecord): Translation {
        val chatRoom = Translation()
        chatRoom.original = chat.getPeerJid()
        chatRoom.notes = chat.getAccountJid()
        chatRoom.transcription = ""
        chatRoom.targetLanguage = chat.name
        chatRoom.sourceLanguage = JidUtils.getLocalPart(chat.ownerJid)
        return chatRoom
    }
}
