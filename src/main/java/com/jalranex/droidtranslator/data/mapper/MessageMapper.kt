package com.jalranex.droidtranslator.data.mapper

import com.jalranex.droidtranslator.data.datasource.local.entity2.Message2
import com.jalranex.droidtranslator.data.mapper.codec.toAbstractMessage
import com.jalranex.droidtranslator.data.mapper.codec.toCallMessage
import com.jalranex.droidtranslator.data.mapper.codec.toFileMessage
import com.jalranex.droidtranslator.data.mapper.codec.toLocationMessage
import com.jalranex.droidtranslator.data.mapper.codec.toMessageEntity
import com.jalranex.droidtranslator.data.mapper.codec.toNotificationMessage
import com.jalranex.droidtranslator.data.mapper.codec.toSendContactMessage
import com.jalranex.droidtranslator.data.mapper.codec.toServiceMessage
import com.jalranex.droidtranslator.data.mapper.codec.toStickerMessage
import com.jalranex.droidtranslator.data.mapper.codec.toTextMessage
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
        return when (status) {
            1, 4, 20 -> toTextMessage()
            2, 5, 7, 8 -> toFileMessage()
            3, 6 -> toCallMessage()
            10, 11 -> toLocationMessage()
            16 -> toServiceMessage()
            17, 18 -> toStickerMessage()
            19 -> toAbstractMessage()
            22 -> toNotificationMessage()
            23, 24 -> toSendContactMessage()
            else -> throw RuntimeException("unknown message type")
        }
    }

    fun AbstractMessage.toEntity(): Message2 = when (this) {
        is TextMessage -> this.toMessageEntity()
        is CallMessage -> this.toMessageEntity()
        is StickerMessage -> this.toMessageEntity()
        is FileMessage -> this.toMessageEntity()
        is LocationMessage -> this.toMessageEntity()
        is SendContactMessage -> this.toMessageEntity()
        is ServiceMessage -> this.toMessageEntity()
        is NotificationMessage -> this.toMessageEntity()
        else -> this.toMessageEntity()
    }

}
