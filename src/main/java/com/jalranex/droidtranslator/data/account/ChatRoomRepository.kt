/*
 * Keeps chat rooms, their members, dialogs and per-peer messages in the local Room database, keyed
 * by the peer ID. Writes pass through three DAOs taken from the same database. Room entities are
 * turned into ChatRoom, DialogsModel, ChatItem or User models by the mapper functions. addRoom
 * must succeed before a room's members are written. findRoom combines the stored room with user
 * records from UserRepository.
 */
package com.jalranex.droidtranslator.data.account

import android.text.TextUtils
import com.jalranex.droidtranslator.DROTRApp
import com.jalranex.droidtranslator.data.datasource.local.AppRoomDatabase
import com.jalranex.droidtranslator.data.datasource.local.entity2.PeerMember
import com.jalranex.droidtranslator.data.mapper.ChatRoomMapper.toChatRoom
import com.jalranex.droidtranslator.data.mapper.ChatRoomMapper.toDialogsModel
import com.jalranex.droidtranslator.data.mapper.ChatRoomMapper.toEntity
import com.jalranex.droidtranslator.data.mapper.DialogItemMapper
import com.jalranex.droidtranslator.data.mapper.UserMapper
import com.jalranex.droidtranslator.model.ChatRoom
import com.jalranex.droidtranslator.model.DialogsModel
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.ui.adapters.items.ChatItem
import com.jalranex.droidtranslator.retrofit_helper.models.room.response.OccupantModel
import com.jalranex.droidtranslator.util.AppPreferences

object ChatRoomRepository {
    /**
     * Exposes the singleton as a static field so Java callers can reach it without Kotlin's
     * INSTANCE accessor.
     */
    @JvmField val instance = this

    /**
     * The DAOs are fetched once, on first use of the object, so the database must be initialised
     * before any method here is called.
     */
    private val chatRoomDao = AppRoomDatabase.database.translationDao()
    private val dialogDao = AppRoomDatabase.database.chatDao()
    private val messageDao = AppRoomDatabase.database.messageDao()

    fun markAsRead(peerId: String) {
        chatRoomDao.markAsRead(peerId)
    }

    fun saveDraft(peerId: String, draftMsg: String) {
        chatRoomDao.updateByPair(peerId, draftMsg)
    }

    fun getAllPeerIds(): List<String> {
        return chatRoomDao.getAllKeys()
    }

    fun resetDialog(peerId: String) {
        dialogDao.updateChat(peerId, "", 0)
    }

    fun addRoom(room: ChatRoom, peerId: String) {
        // A missing peer ID on the model is filled from the argument, so the stored entity always
        // carries one.
        if (TextUtils.isEmpty(room.peerId)) {
            room.peerId = peerId
        }

        // A room without an owner account is assigned to the user currently saved in preferences.
        if (TextUtils.isEmpty(room.accountId)) {
            room.accountId = AppPreferences.getCurrentUser(DROTRApp.getAppContext())
        }

        val entity = room.toEntity()

        // Room returns -1 from an insert that adds no row; members are then left untouched, so
        // repeating addRoom does not add duplicate members.
        if (chatRoomDao.insertTranslation(entity) == -1L) {
            return
        }

        // A one-to-one room gets a single member whose user ID is the peer ID itself, with role
        // "member"; room types other than these two get no members.
        if ("ONE_TO_ONE" == room.type) {
            addOccupant(peerId, peerId, "member")
        } else if ("CONFERENCE" == room.type) {
            addOccupants(room.occupants, peerId)
        }
    }

    /**
     * Each occupant is written with its own user ID and role, under the shared peer ID.
     */
    private fun addOccupants(occupants: List<OccupantModel>, peerId: String) {
        for (occupant in occupants) {
            val userId = occupant.user
            val role = occupant.role
            addOccupant(userId, peerId, role)
        }
    }

    fun addOccupant(userId: String, peerId: String, role: String) {
        chatRoomDao.insertMember(PeerMember(peerId, userId, role))
    }

    /**
     * Removes the room rows and then every message stored for the same peer.
     */
    fun deleteRoom(peerId: String) {
        chatRoomDao.deleteByPeer(peerId)
        messageDao.deleteByPeer(peerId)
    }

    /**
     * Each row returned for the peer becomes one User, in the order the DAO returns them.
     */
    fun getRoomUsers(peerId: String): MutableList<User> {
        val entities = dialogDao.getConversations(peerId)
        val users: MutableList<User> = mutableListOf()
        for (entityList in entities) {
            users.add(UserMapper.toUser(entityList))
        }
        return users
    }

    fun removeDialog(peerId: String) {
        dialogDao.deletePeer(peerId)
    }

    fun changeOwner(peerId: String, newOwnerId: String) {
        chatRoomDao.countByPair(peerId, newOwnerId)
    }

    /**
     * Returns null when no room is stored for the peer.
     */
    fun findRoom(peerId: String, isAdmin: Boolean): ChatRoom? {
        val entity = chatRoomDao.findDetail(peerId)
        if (entity != null) {
            val room = entity.toChatRoom()
            // For admins, occupants with role "none" are dropped before users are loaded. For
            // example, occupants [a: member, b: none] give ids [a].
            if (isAdmin) {
                room.occupants.removeAll { occupant -> "none" == occupant.role }
            }

            val occupants: List<OccupantModel> = room.occupants
            val ids: MutableList<String> = mutableListOf()
            for (occupant in occupants) {
                ids.add(occupant.user)
            }

            // Users are loaded by the collected IDs; duplicates in the occupant list are passed on
            // as they are.
            room.usersInRoom = UserRepository.getUsersByIds(ids)
            return room
        }
        return null
    }

    fun exists(peerId: String): Boolean {
        return chatRoomDao.exists(peerId)
    }

    /**
     * Same as exists.
     */
    fun hasRoom(peerId: String): Boolean = exists(peerId)

    fun getRoomType(peerId: String): String {
        return chatRoomDao.getFirst(peerId)
    }

    fun updateRoomInfo(room: ChatRoom) {
        val id = room.peerId
        val name = room.name
        chatRoomDao.deleteByPair(id, name)
    }

    fun renameRoom(peerId: String, newRoomName: String) {
        chatRoomDao.deleteByPair(peerId, newRoomName)
    }

    fun getDialogs(): MutableList<DialogsModel> {
        val previews = dialogDao.getChatPreviews()
        val models: MutableList<DialogsModel> = mutableListOf()
        for (previewList in previews) {
            val model = previewList.toDialogsModel()
            models.add(model)
        }
        return models
    }

    /**
     * The filter is applied by the DAO query; results keep the query's order.
     */
    fun filterRooms(filter: String): MutableList<DialogsModel> {
        val previews = dialogDao.getPreviewsByPeer(filter)
        val models: MutableList<DialogsModel> = mutableListOf()
        for (previewList in previews) {
            val model = previewList.toDialogsModel()
            models.add(model)
        }
        return models
    }

    fun searchDialogsExcept(exceptUserId: String, filter: String): MutableList<ChatItem> {
        val entities = dialogDao.findChats(exceptUserId, filter)
        val chatItems: MutableList<ChatItem> = mutableListOf()
        for (entityList in entities) {
            val chatItem = DialogItemMapper.toChatItem(entityList)
            chatItems.add(chatItem)
        }
        return chatItems
    }

    /**
     * Unlike findDialogs, this loads every chat and filters in memory.
     */
    fun searchDialogs(filter: String): MutableList<ChatItem> {
        val entities = dialogDao.getAllChats()
        val chatItems: MutableList<ChatItem> = mutableListOf()
        for (entityList in entities) {
            val chatItem = DialogItemMapper.toChatItem(entityList)
            val name = chatItem.title
            // Header items and items without a title are always skipped. The match is
            // case-sensitive: "An" matches "Anna" but not "anna". An empty filter keeps every
            // titled item.
            if (!chatItem.isHeader && (name != null && name.contains(filter))) {
                chatItems.add(chatItem)
            }
        }
        return chatItems
    }

    fun findDialogs(filter: String): MutableList<ChatItem> {
        val entities = dialogDao.getChatsByPeer(filter)
        val chatItems: MutableList<ChatItem> = mutableListOf()
        for (entityList in entities) {
            val chatItem = DialogItemMapper.toChatItem(entityList)
            chatItems.add(chatItem)
        }
        return chatItems
    }

    fun getUnreadCount(): Int {
        return chatRoomDao.countAll()
    }

    fun setRoomUser(peerId: String, userId: String) {
        chatRoomDao.putValue(peerId, userId)
    }

    fun getDraft(peerId: String): String {
        return chatRoomDao.getLast(peerId)
    }
}
