/*
 * Turns incoming XMPP message stanzas and their parsed extensions into the app's message models
 * for contact cards, service notifications, locations, files, stickers and text. Each method
 * copies the caller's peer, sender and receiver ids plus stanza and extension fields onto a new
 * model. Every method except createNotificationMessage marks the result as incoming. Text messages
 * may need Base64 and HTML decoding first, and file messages also get a local storage path built
 * from the attachment name. The class holds no state, so its methods can be called in any order.
 */
package com.jalranex.droidtranslator.push

import android.text.Html
import com.jalranex.droidtranslator.enums.FileType
import com.jalranex.droidtranslator.model.AbstractMessage
import com.jalranex.droidtranslator.model.FileMessage
import com.jalranex.droidtranslator.model.LocationMessage
import com.jalranex.droidtranslator.model.NotificationMessage
import com.jalranex.droidtranslator.model.SendContactMessage
import com.jalranex.droidtranslator.model.StickerMessage
import com.jalranex.droidtranslator.model.TextMessage
import com.jalranex.droidtranslator.presentation.ui.adapters.MediaType
import com.jalranex.droidtranslator.util.AppUtils
import com.jalranex.droidtranslator.util.DateUtils
import com.jalranex.droidtranslator.util.FileUtils
import com.jalranex.droidtranslator.xmpp.iq.AutoReplyExtension
import com.jalranex.droidtranslator.xmpp.iq.MessagingExtensions
import com.jalranex.droidtranslator.xmpp.iq.MessagingStickerExtensions
import com.jalranex.droidtranslator.xmpp.iq.SendContactExtension
import com.jalranex.droidtranslator.xmpp.iq.ServiceNotificationExtensions
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.util.stringencoder.Base64
import java.io.File
import java.util.Date

class MessageFactory {
    /**
     * The stanza body becomes the contact's name, the extension's avatarJid the contact id, and
     * its tels the phone list. State is not set here.
     */
    fun createContactMessage(
        peerId: String,
        senderId: String,
        to: String,
        date: Date,
        stanza: Message,
        extension: SendContactExtension
    ): SendContactMessage = SendContactMessage().apply {
        this.packetId = stanza.stanzaId
        this.peerId = peerId
        this.receiver = to
        this.sender = senderId
        this.date = date
        this.name = stanza.body
        this.contactJid = extension.avatarJid
        this.emails = extension.emails
        this.phones = extension.tels
        this.direction = AbstractMessage.Direction.Incoming
    }

    /**
     * Unlike the other builders, this sets neither direction nor state, leaving both at the
     * model's defaults. The stanza body becomes the notification text.
     */
    fun createNotificationMessage(
        peerId: String,
        senderId: String,
        to: String,
        date: Date,
        stanza: Message,
        extension: ServiceNotificationExtensions
    ): NotificationMessage = NotificationMessage().apply {
        this.peerId = peerId
        this.receiver = to
        this.sender = senderId
        this.date = date
        this.packetId = stanza.stanzaId
        this.message = stanza.body
        this.title = extension.title
        this.headerUrl = extension.headerUrl
        this.imageUrl = extension.imageUrl
        this.btnTitle = extension.btnTitle
        this.btnUrl = extension.btnUrl
        this.translatedTitle = extension.translatedTitle
        this.translatedMessage = extension.translatedMessage
    }

    /**
     * With no extensions the location becomes 0.0, 0.0 with a null address. The address is taken
     * from the extension's translated message.
     */
    fun createLocationMessage(
        peerId: String,
        senderId: String,
        to: String,
        packetId: String,
        date: Date,
        extensions: MessagingExtensions?
    ): LocationMessage = LocationMessage().apply {
        this.direction = AbstractMessage.Direction.Incoming
        this.state = 2
        this.latitude = extensions?.latitude ?: 0.0
        this.longitude = extensions?.longitude ?: 0.0
        this.address = extensions?.translatedMessage
        this.sender = senderId
        this.receiver = to
        this.date = date
        this.packetId = packetId
        this.peerId = peerId
    }

    /**
     * There is no date parameter: the message is stamped with the time it is built. Audio
     * attachments go under the audio records directory and everything else under the files
     * directory.
     */
    fun createFileMessage(
        peerId: String,
        senderId: String,
        to: String,
        packetId: String,
        ext: MessagingExtensions
    ): FileMessage {
        val fileMessage = FileMessage()

        val fileName = ext.attachmentName
        val fileSize = ext.attachmentSize
        val localName = localFileName(fileName)
        val filePath = if (FileUtils.isAudioMessageFile(fileName)) {
            "${FileUtils.getAudioRecordsDirectory()}${File.separator}$localName"
        } else {
            "${FileUtils.getFilesDirectory()}${File.separator}$localName"
        }

        fileMessage.apply {
            this.sender = senderId
            this.receiver = to
            this.date = Date()
            this.direction = AbstractMessage.Direction.Incoming
            this.packetId = packetId
            this.state = 0
            this.peerId = peerId
            this.fileName = fileName
            this.filePath = filePath
            // A missing size is stored as 0.
            this.fileSize = fileSize ?: 0

            // Images are tagged FileType.OTHER; other files get the type resolved from their name.
            this.setExtension(
                (if (MediaType.fromFileName(fileName) == MediaType.Image) {
                    FileType.OTHER
                } else {
                    FileType.resolve(fileName)
                }).name)

        }
        // Only images are downloaded afterwards; other files are marked as delivered right away
        if (MediaType.fromFileName(fileName) != MediaType.Image) {
            fileMessage.state = 2
        }

        return fileMessage
    }

    /**
     * Keeps only the last path segment, so "docs/x/report.pdf" becomes "report.pdf" and the file
     * lands directly in the target directory. A name that reduces to "." or "..", such as "a/..",
     * becomes "".
     */
    private fun localFileName(fileName: String?): String? =
        fileName?.let { File(it).name }?.let { if (it == "." || it == "..") "" else it }

    /**
     * Copies the sticker's author, box, id, free flag and price; state 2 matches the other
     * delivered incoming messages.
     */
    fun createStickerMessage(
        peerId: String,
        senderId: String,
        to: String,
        packetId: String,
        date: Date,
        ext: MessagingStickerExtensions
    ): StickerMessage = StickerMessage().apply {
        this.sender = senderId
        this.receiver = to
        this.date = date
        this.direction = AbstractMessage.Direction.Incoming
        this.state = 2
        this.packetId = packetId
        this.peerId = peerId
        this.author = ext.stickerAuthor
        this.boxName = ext.stickerBoxName
        this.stickerId = ext.stickerId
        this.isFree = ext.isStickerIsFree
        this.price = ext.stickerPrice
    }

    /**
     * isPlain picks the decoding: plain stanzas carry text as-is and may carry an auto-reply end
     * time, while encoded ones are Base64-decoded and never set an end time.
     */
    fun createTextMessage(
        peerId: String,
        senderId: String,
        to: String,
        packetId: String,
        date: Date,
        message: Message,
        isPlain: Boolean,
        extension: AutoReplyExtension?,
        extensions: MessagingExtensions?
    ): TextMessage {
        val body: String
        val translation: String?
        val autoReplyEndTime: Long?

        if (isPlain) {
            body = message.body
            // Without extensions the plain path uses an empty translation, while the encoded path
            // leaves it null.
            translation = if (extensions != null) extensions.translatedMessage else ""
            val endDateString = if (extension != null) extension.endDate else ""
            // The end date is parsed with pattern "yyyy-MM-dd HH:mm"; a null endDate gives a null
            // end time.
            autoReplyEndTime =
                endDateString?.let { DateUtils.parseTime(it, "yyyy-MM-dd HH:mm") }
        } else {
            // Body and translation arrive Base64-encoded
            body = Base64.decodeToString(message.body)
            translation = extensions?.translatedMessage?.let { Base64.decodeToString(it) }
            autoReplyEndTime = null
        }
        // Html.fromHtml strips markup, so "<b>hi</b>" becomes "hi"; these plain forms drive URL
        // detection.
        val originalText: String = Html.fromHtml(body).toString()
        val translatedText: String = Html.fromHtml(translation ?: "").toString()

        return TextMessage().apply {
            this.sender = senderId
            this.receiver = to
            this.direction = AbstractMessage.Direction.Incoming
            this.state = 2
            this.packetId = packetId
            this.date = date
            this.peerId = peerId
            this.autoReplyEndTime = autoReplyEndTime
            // The original text is checked for a URL before the translation. "NONE_URL" marks a
            // message with no link preview.
            when {
                AppUtils.isUrl(originalText) -> {
                    val url = AppUtils.extractUrl(originalText)
                    this.linkPreviewUrl = url ?: "NONE_URL"
                    this.originalText = originalText
                    this.translatedText = translatedText
                }

                // Reached only when the original has no URL but the translation does, so the
                // preview URL comes from the translation.
                AppUtils.isUrl(translatedText) -> {
                    val url = AppUtils.extractUrl(translatedText)
                    if (url != null) {
                        this.linkPreviewUrl = url
                        this.originalText = translatedText
                    } else {
                        this.linkPreviewUrl = "NONE_URL"
                    }
                    this.originalText = originalText
                    this.translatedText = translatedText
                }

                else -> {
                    this.originalText = body
                    this.translatedText = translation
                    this.linkPreviewUrl = "NONE_URL"
                }
            }
        }

    }
}
