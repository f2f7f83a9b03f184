/*
 * Converts between stored rows and the ChatRoom and DialogsModel models. Translation fields are
 * stored under their own column names, and toChatRoom and toEntity map the same pairs in opposite
 * directions, so a change to one pairing must be made in both. UserWithContacts builds the room
 * from its user and adds occupants, while UserDetails.toDialogsModel fills a dialog entry from the
 * user, settings and contacts, with defaults for missing values.
 */
package com.jalranex.droidtranslator.data.mapper

import com.jalranex.droidtranslator.data.datasource.local.entity.UserDetails
import com.jalranex.droidtranslator.data.datasource.local.entity.UserWithContacts
import com.jalranex.droidtranslator.data.datasource.local.entity2.Translation
import com.jalranex.droidtranslator.data.mapper.MessageMapper.toMessage
import com.jalranex.droidtranslator.model.ChatRoom
import com.jalranex.droidtranslator.model.DialogsModel
import com.jalranex.droidtranslator.retrofit_helper.models.room.response.OccupantModel

object ChatRoomMapper {
    // ROOM to model with occupants
    fun UserWithContacts.toChatRoom(): ChatRoom {
        val chatRoom = this.user?.toChatRoom()
        chatRoom?.occupants = this.contacts?.let { c -> c.map { OccupantModel(it.userId, it.role) } }
        // The user must be non-null, or the !! throws; null contacts leave occupants null.
        return chatRoom!!
    }


// ROOM to model without occupants
    fun Translation.toChatRoom(): ChatRoom {
        val chat = ChatRoom(this.translated)
        chat.peerId = this.original
        chat.accountId = this.notes
        chat.description = this.transcription
        chat.name = this.targetLanguage
        chat.owner = this.sourceLanguage
        this.translated = chat.type
        return chat
    }

    // model to ROOM
    fun ChatRoom.toEntity(): Translation {
        val _chat = Translation()
        _chat.original = this.peerId
        _chat.notes = this.accountId
        _chat.transcription = this.description
        _chat.targetLanguage = this.name
        _chat.sourceLanguage = this.owner
        _chat.translated = this.type
        return _chat
    }


// from ROOM TO DIALOGSMODEL
    fun UserDetails.toDialogsModel(): DialogsModel {
        // A null settings gives a null message; otherwise MessageMapper.toMessage runs, and it
        // throws on an unknown status.
        val dm = DialogsModel(this.settings?.toMessage())

        user?.let {
            dm.accountId = it.notes
            dm.peerId = it.original
            dm.title = it.targetLanguage
            dm.isGroupChat = it.translated == "CONFERENCE"
        }
        dm.country = status
        dm.state = version ?: 0
        dm.isService = muted ?: false
        dm.language = nickname ?: ""
        dm.status = avatarUrl ?: ""
        dm.isTranslationEnabled = callTranslationEnabled ?: true

        // Counts contacts whose role is not "none": roles admin, none and member give 2, and null
        // contacts give 0.
        dm.groupUsersCount = contacts?.let { contacts ->
            contacts.filter { it.role != "none" }.size
        } ?: 0
        dm.unreadMessages = this.user?.position ?: 0
        dm.unDisplayedMessages = this.user?.position ?: 0
        dm.draftMsg = this.user?.romanization ?: ""
        return dm
    }
}
