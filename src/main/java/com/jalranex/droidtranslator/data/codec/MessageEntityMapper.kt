/*
 * Turns each kind of message model into a MessageEntity for local storage. Every builder first
 * calls fillEntity to copy the shared fields. It may then overwrite status and extra, and it
 * stores kind-specific data as a payload blob made by the matching codec object. Null model values
 * become empty strings, 0L or empty lists before encoding, since the codec models take only
 * non-null values.
 */
package com.jalranex.droidtranslator.data.codec

import com.jalranex.droidtranslator.data.datasource.local.entity.MessageEntity
import com.jalranex.droidtranslator.model.AbstractMessage
import com.jalranex.droidtranslator.model.CallMessage
import com.jalranex.droidtranslator.model.FileMessage
import com.jalranex.droidtranslator.model.LocationMessage
import com.jalranex.droidtranslator.model.NotificationMessage
import com.jalranex.droidtranslator.model.SendContactMessage
import com.jalranex.droidtranslator.model.ServiceMessage
import com.jalranex.droidtranslator.model.StickerMessage
import com.jalranex.droidtranslator.model.TextMessage

/** Copies the fields shared by every message kind into [entity]. */
fun fillEntity(entity: MessageEntity, message: AbstractMessage) {
    entity.apply {
        body = message.peerId
        peerId = message.packetId
        timestamp = message.date.time
        sender = message.sender
        recipient = message.receiver
        // isRead holds whether the message is outgoing. The call, location and contact builders
        // derive their status from it, so fillEntity must run before they read it.
        isRead = message.direction == AbstractMessage.Direction.Outgoing
        // Only a displayed value of exactly 1 marks the entity starred; any other value, such as 0
        // or 2, leaves it false.
        isStarred = message.displayed == 1
        retryCount = message.state
        // The builders below may overwrite this copied type with a fixed code or one based on
        // direction.
        status = message.type
        mimeType = message.originalText
        extra = message.translatedText
    }
}

fun toTextEntity(message: TextMessage): MessageEntity =
    MessageEntity().apply {
        fillEntity(this, message)
        // A null autoReplyEndTime is stored as 0L and each missing link field as an empty string,
        // so null input and empty input produce the same payload.
        payload = LinkSerializer.serialize(
            LinkSerializer.LinkModel(
                message.linkPreviewImage ?: "",
                message.linkPreviewDescription ?: "",
                message.linkPreviewUrl ?: "",
                message.linkHost ?: "",
                message.autoReplyEndTime ?: 0L
            )
        )
    }

fun toStickerEntity(message: StickerMessage): MessageEntity =
    MessageEntity().apply {
        fillEntity(this, message)
        payload = StickerSerializer.serialize(
            StickerSerializer.StickerModel2(
                message.stickerId,
                message.boxName,
                message.price.toDouble(),
                message.isFree,
                message.author
            )
        )
    }

fun toCallEntity(message: CallMessage): MessageEntity =
    MessageEntity().apply {
        fillEntity(this, message)
        // 6 for an outgoing call, 3 for an incoming one
        status = if (isRead) 6 else 3
        payload = CallDurationCodec.encode(CallDurationCodec.CallDuration(message.callDuration))
    }

fun toFileEntity(message: FileMessage): MessageEntity =
    MessageEntity().apply {
        fillEntity(this, message)
        payload = FileInfoCodec.encode(
            FileInfoCodec.FileInfo(
                message.fileName ?: "",
                message.fileSize,
                message.filePath ?: "",
                message.extensionString ?: ""
            )
        )
    }

fun toLocationEntity(message: LocationMessage): MessageEntity =
    MessageEntity().apply {
        fillEntity(this, message)
        // 11 for an outgoing location, 10 for an incoming one
        status = if (isRead) 11 else 10
        // The address replaces the translated text that fillEntity put into extra; a null address
        // becomes an empty string.
        extra = message.address ?: ""
        payload = LocationCodec.encode(LocationCodec.Location2(message.latitude, message.longitude))
    }

fun toSendContactEntity(message: SendContactMessage): MessageEntity =
    MessageEntity().apply {
        fillEntity(this, message)
        // 24 for an outgoing contact, 23 for an incoming one
        status = if (isRead) 24 else 23
        // contactJid becomes the codec's id field, and a null email or phone list is written as a
        // zero count.
        payload = ContactCodec.encode(
            ContactCodec.ContactInfo(
                message.contactJid ?: "",
                message.name ?: "",
                message.emails ?: emptyList(),
                message.phones ?: emptyList()
            )
        )
    }

fun toServiceEntity(message: ServiceMessage): MessageEntity =
    MessageEntity().apply {
        fillEntity(this, message)
        status = 16
        // mimeType is overwritten with the service text in place of the originalText copied by
        // fillEntity.
        mimeType = message.serviceMessage ?: ""
        status = message.serviceMessageType
    }

fun toNotificationEntity(message: NotificationMessage): MessageEntity =
    MessageEntity().apply {
        fillEntity(this, message)
        // The fixed status 22 replaces the copied type whatever the direction.
        status = 22
        // The arguments follow NotificationInfo's field order; the seventh, btnTransTitle, is
        // always an empty string here.
        payload = NotificationCodec.encode(
            NotificationCodec.NotificationInfo(
                message.title ?: "",
                message.translatedTitle ?: "",
                message.headerUrl ?: "",
                message.message ?: "",
                message.translatedMessage ?: "",
                message.btnTitle ?: "",
                "",
                message.imageUrl ?: "",
                message.btnUrl ?: ""
            )
        )
    }

fun toAbstractEntity(message: AbstractMessage): MessageEntity =
    MessageEntity().apply {
        fillEntity(this, message)
        // Status 19 replaces the copied type and no payload is set, so the entity keeps only the
        // shared fields.
        status = 19
    }
