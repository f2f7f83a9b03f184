/*
 * Builds in-app message objects from stored Message2 rows. Each to* method creates the right
 * message subclass, fills the shared columns through copyCommonFields, and then decodes the row's
 * payload blob, if there is one, with the codec for that kind. A null payload leaves the
 * type-specific fields unset, and a blob that cannot be decoded passes its IOException to the
 * caller. toServiceMessage and toAbstractMessage never read the payload.
 */
package com.jalranex.droidtranslator.data.codec

import com.jalranex.droidtranslator.data.datasource.local.entity2.Message2
import com.jalranex.droidtranslator.model.AbstractMessage
import com.jalranex.droidtranslator.model.CallMessage
import com.jalranex.droidtranslator.model.FileMessage
import com.jalranex.droidtranslator.model.LocationMessage
import com.jalranex.droidtranslator.model.NotificationMessage
import com.jalranex.droidtranslator.model.SendContactMessage
import com.jalranex.droidtranslator.model.ServiceMessage
import com.jalranex.droidtranslator.model.StickerMessage
import com.jalranex.droidtranslator.model.TextMessage
import java.io.IOException
import java.util.Date

object MessageMapper {

    /**
     * Column-to-setter mapping is not one-to-one by name: body feeds peerId, peerId feeds
     * packetId, retryCount feeds state, mimeType and extra feed original and translated text, and
     * status feeds type.
     */
    @JvmStatic
    fun copyCommonFields(entity: Message2, message: AbstractMessage) {
        message.setPeerId(entity.body)
        message.setPacketId(entity.peerId)
        // A timestamp of 0 counts as unset and is replaced with the time of mapping, so mapping
        // the same row twice can give two different dates.
        message.setDate(if (entity.timestamp == 0L) Date() else Date(entity.timestamp))
        message.setSender(entity.sender)
        message.setReceiver(entity.recipient)
        // isRead true gives Outgoing; false gives Incoming.
        message.setDirection(
            if (entity.isRead) AbstractMessage.Direction.Outgoing
            else AbstractMessage.Direction.Incoming
        )
        // Starred rows map to displayed 1 and all others to 0.
        message.setDisplayed(if (entity.isStarred) 1 else 0)
        message.setState(entity.retryCount)
        message.setOriginalText(entity.mimeType)
        message.setTranslatedText(entity.extra)
        message.setType(entity.status)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun toTextMessage(entity: Message2): TextMessage {
        val m = TextMessage()
        copyCommonFields(entity, m)
        // The link preview fields and auto-reply end time are set only when a payload exists;
        // otherwise they keep the TextMessage defaults.
        entity.payload?.let { p ->
            LinkSerializer.deserialize(p).also { ls ->
                m.setLinkHost(ls.linkHost)
                m.setLinkPreviewDescription(ls.linkDescription)
                m.setLinkPreviewImage(ls.linkImage)
                m.setLinkPreviewUrl(ls.linkUrl)
                m.setAutoReplyEndTime(ls.autoreplyEndTime)
            }
        }
        return m
    }

    @JvmStatic
    @Throws(IOException::class)
    fun toStickerMessage(entity: Message2): StickerMessage {
        val m = StickerMessage()
        copyCommonFields(entity, m)
        entity.payload?.let { p ->
            StickerSerializer.deserialize(p).also { ss ->
                m.setStickerId(ss.stickerId)
                m.setBoxName(ss.boxName)
                m.setPrice(ss.price.toInt())
                m.setFree(ss.free)
                m.setAuthor(ss.author)
            }
        }
        return m
    }

    @JvmStatic
    @Throws(IOException::class)
    fun toCallMessage(entity: Message2): CallMessage {
        val m = CallMessage()
        copyCommonFields(entity, m)
        // The payload must be a CallDurationCodec blob; for example, bytes 00 00 00 00 00 00 03 E8
        // give a duration of 1000.
        entity.payload?.let { p ->
            val d = CallDurationCodec.decode(p).duration
            m.setCallDuration(d)
        }
        return m
    }

    @JvmStatic
    @Throws(IOException::class)
    fun toFileMessage(entity: Message2): FileMessage {
        val m = FileMessage()
        copyCommonFields(entity, m)
        // The payload must be the FileInfoCodec layout: name, size, path, extension.
        entity.payload?.let { p ->
            val fi = FileInfoCodec.decode(p)
            m.setExtension(fi.extension)
            m.setFileName(fi.name)
            m.setFilePath(fi.path)
            m.setFileSize(fi.size)
        }
        return m
    }

    @JvmStatic
    @Throws(IOException::class)
    fun toLocationMessage(entity: Message2): LocationMessage {
        val m = LocationMessage()
        copyCommonFields(entity, m)
        // extra is also written as translated text by copyCommonFields, so address and translated
        // text hold the same value.
        m.setAddress(entity.extra)
        entity.payload?.let { p ->
            LocationCodec.decode(p).also { loc ->
                m.setLatitude(loc.latitude)
                m.setLongitude(loc.longitude)
            }
        }
        return m
    }

    @JvmStatic
    @Throws(IOException::class)
    fun toSendContactMessage(entity: Message2): SendContactMessage {
        val m = SendContactMessage()
        copyCommonFields(entity, m)
        // The decoded contact's id becomes the contact JID.
        entity.payload?.let { p ->
            ContactCodec.decode(p).also { c ->
                m.setContactJid(c.id)
                m.setEmails(c.emails)
                m.setPhones(c.phones)
                m.setName(c.name)
            }
        }
        return m
    }

    @JvmStatic
    fun toServiceMessage(entity: Message2): ServiceMessage {
        // Only the columns are used, so this mapper declares no IOException.
        val m = ServiceMessage(entity.mimeType, entity.status)
        copyCommonFields(entity, m)
        return m
    }

    @JvmStatic
    @Throws(IOException::class)
    fun toNotificationMessage(entity: Message2): NotificationMessage {
        val m = NotificationMessage()
        copyCommonFields(entity, m)
        // The notification payload provides both the original and the translated title and
        // message.
        entity.payload?.let { p ->
            NotificationCodec.decode(p).also { n ->
                m.setTitle(n.title)
                m.setHeaderUrl(n.header)
                m.setMessage(n.text)
                m.setImageUrl(n.picMain)
                m.setBtnTitle(n.btnTitle)
                m.setBtnUrl(n.btnUrl)
                m.setTranslatedTitle(n.transTitle)
                m.setTranslatedMessage(n.transMessage)
            }
        }
        return m
    }

    @JvmStatic
    fun toAbstractMessage(entity: Message2): AbstractMessage {
        // This is the fallback for rows of no specific kind: it sets only the common fields.
        val m = AbstractMessage()
        copyCommonFields(entity, m)
        return m
    }
}
