/*
 * Converts message rows to the model message types and back. Reading dispatches on the row's
 * numeric status, and writing dispatches on the model's runtime type, each handing off to a
 * per-type converter from the codec package. ChatRoomMapper uses toMessage to read a dialog's
 * settings message.
 */
package com.jalranex.droidtranslator.data.mapper

import com.jalranex.droidtranslator.data.datasource.local.entity2.Message2
import com.jalranex.droidtranslator.data.codec.MessageMapper.toAbstractMessage
import com.jalranex.droidtranslator.data.codec.MessageMapper.toCallMessage
import com.jalranex.droidtranslator.data.codec.MessageMapper.toFileMessage
import com.jalranex.droidtranslator.data.codec.MessageMapper.toLocationMessage
import com.jalranex.droidtranslator.data.codec.toAbstractEntity
import com.jalranex.droidtranslator.data.codec.toCallEntity
import com.jalranex.droidtranslator.data.codec.toFileEntity
import com.jalranex.droidtranslator.data.codec.toLocationEntity
import com.jalranex.droidtranslator.data.codec.toNotificationEntity
import com.jalranex.droidtranslator.data.codec.toSendContactEntity
import com.jalranex.droidtranslator.data.codec.toServiceEntity
import com.jalranex.droidtranslator.data.codec.toStickerEntity
import com.jalranex.droidtranslator.data.codec.toTextEntity
import com.jalranex.droidtranslator.data.codec.MessageMapper.toNotificationMessage
import com.jalranex.droidtranslator.data.codec.MessageMapper.toSendContactMessage
import com.jalranex.droidtranslator.data.codec.MessageMapper.toServiceMessage
import com.jalranex.droidtranslator.data.codec.MessageMapper.toStickerMessage
import com.jalranex.droidtranslator.data.codec.MessageMapper.toTextMessage
import com.jalranex.droidtranslator.model.AbstractMessage
import com.jalranex.droidtranslator.model.CallMessage
import com.jalranex.droidtranslator.model.FileMessage
import com.jalranex.droidtranslator.model.LocationMessage
import com.jalranex.droidtranslator.model.NotificationMessage
import com.jalranex.droidtranslator.model.SendContactMessage
import com.jalranex.droidtranslator.model.ServiceMessage
import com.jalranex.droidtranslator.model.StickerMessage
import com.jalranex.droidtranslator.model.TextMessage

object MessageMapper {

    fun Message2.toMessage(): AbstractMessage {
        // Each listed status picks one converter, and several statuses can share one: 2, 5, 7 and
        // 8 all become file messages. Status 19 uses the generic abstract conversion. Any unlisted
        // status, such as 9 or 21, throws, so a new status needs a branch here before rows with it
        // are read.
        return when (status) {
            1, 4, 20 -> toTextMessage(this)
            2, 5, 7, 8 -> toFileMessage(this)
            3, 6 -> toCallMessage(this)
            10, 11 -> toLocationMessage(this)
            16 -> toServiceMessage(this)
            17, 18 -> toStickerMessage(this)
            19 -> toAbstractMessage(this)
            22 -> toNotificationMessage(this)
            23, 24 -> toSendContactMessage(this)
            else -> throw RuntimeException("unknown message type")
        }
    }

    /**
     * The is checks run top to bottom and the first match wins, so an object that passes more than
     * one check takes the earlier branch. A type with no branch is written through
     * toAbstractEntity instead of throwing, unlike toMessage.
     */
    fun AbstractMessage.toEntity(): Message2 = when (this) {
        is TextMessage -> toTextEntity(this)
        is CallMessage -> toCallEntity(this)
        is StickerMessage -> toStickerEntity(this)
        is FileMessage -> toFileEntity(this)
        is LocationMessage -> toLocationEntity(this)
        is SendContactMessage -> toSendContactEntity(this)
        is ServiceMessage -> toServiceEntity(this)
        is NotificationMessage -> toNotificationEntity(this)
        else -> toAbstractEntity(this)
    }

}
