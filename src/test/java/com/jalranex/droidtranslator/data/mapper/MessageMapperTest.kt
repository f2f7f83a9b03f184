/*
 * Checks that MessageMapper's toEntity and toMessage carry each message kind through a Message2
 * row and back. common fills the fields that every AbstractMessage shares with fixed values.
 * roundTrip converts a message there and back, then asserts the concrete class and those shared
 * fields. Each test then checks its own kind's payload. The last test expects a cut-off payload or
 * an unrecognized status to throw.
 */
package com.jalranex.droidtranslator.data.mapper

import com.jalranex.droidtranslator.data.datasource.local.entity2.Message2
import com.jalranex.droidtranslator.data.mapper.MessageMapper.toEntity
import com.jalranex.droidtranslator.data.mapper.MessageMapper.toMessage
import com.jalranex.droidtranslator.model.AbstractMessage
import com.jalranex.droidtranslator.model.CallMessage
import com.jalranex.droidtranslator.model.FileMessage
import com.jalranex.droidtranslator.model.LocationMessage
import com.jalranex.droidtranslator.model.NotificationMessage
import com.jalranex.droidtranslator.model.SendContactMessage
import com.jalranex.droidtranslator.model.StickerMessage
import com.jalranex.droidtranslator.model.TextMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.EOFException
import java.util.Date

/** A message stored as a MESSAGES row (Message2) and read back, the way the chat's repository does. */
@RunWith(RobolectricTestRunner::class)
class MessageMapperTest {

    /**
     * Returns the receiver through apply, so a test can chain its own apply block for the kind's
     * payload. outgoing defaults to true, and only the call case passes false with IN_CALL.
     */
    private fun <T : AbstractMessage> T.common(type: Int, outgoing: Boolean = true): T = apply {
        setPeerId("peer@localhost")
        setPacketId("packet-1")
        // A fixed epoch-millisecond value, so roundTrip can compare date.time exactly rather than
        // compare Date objects.
        setDate(Date(1_700_000_000_000))
        setSender("me@localhost")
        setReceiver("peer@localhost")
        setDirection(if (outgoing) AbstractMessage.Direction.Outgoing else AbstractMessage.Direction.Incoming)
        setDisplayed(1)
        setState(2)
        setOriginalText("hello")
        setTranslatedText("hola")
        setType(type)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : AbstractMessage> roundTrip(message: T): T {
        // The message is written to a Message2 and read back at once, with nothing stored in
        // between.
        val back = message.toEntity().toMessage()
        // The class is checked first, so the unchecked cast on return can only hand back the same
        // subclass that went in.
        assertEquals(message.javaClass, back.javaClass)
        assertEquals("peer@localhost", back.peerId)
        assertEquals("packet-1", back.packetId)
        assertEquals(1_700_000_000_000, back.date.time)
        assertEquals("me@localhost", back.sender)
        assertEquals("peer@localhost", back.receiver)
        assertEquals(message.direction, back.direction)
        assertEquals(1, back.displayed)
        assertEquals(2, back.state)
        // translatedText is left to each test, because a location stores its address in that place
        // and so reads back differently.
        assertEquals("hello", back.originalText)
        return back as T
    }

    @Test
    fun textKeepsItsLinkPreview() {
        val back = roundTrip(TextMessage().common(AbstractMessage.OUT_TEXT).apply {
            linkPreviewImage = "http://h/i.png"
            linkPreviewDescription = "desc"
            linkPreviewUrl = "http://h/p"
            linkHost = "h"
            autoReplyEndTime = 42L
        })
        assertEquals("hola", back.translatedText)
        // The mixed values (strings and a Long) compare element by element through equals, so 42L
        // must come back as a Long and not an Int.
        assertEquals(listOf("http://h/i.png", "desc", "http://h/p", "h", 42L),
            listOf(back.linkPreviewImage, back.linkPreviewDescription, back.linkPreviewUrl, back.linkHost, back.autoReplyEndTime))
    }

    @Test
    fun stickerFileAndCallKeepTheirPayloads() {
        val sticker = roundTrip(StickerMessage().common(AbstractMessage.OUT_STICKER).apply {
            stickerId = 7; boxName = "drotr_man"; price = 3; setFree(false); author = "drotr"
        })
        // listOf<Any> lets the Int, String and Boolean values sit in one list. The assertion then
        // catches any field that swaps or drops in the payload.
        assertEquals(listOf<Any>(7, "drotr_man", 3, false, "drotr"),
            listOf(sticker.stickerId, sticker.boxName, sticker.price, sticker.isFree, sticker.author))

        val file = roundTrip(FileMessage().common(AbstractMessage.OUT_FILE).apply {
            fileName = "a.pdf"; fileSize = 1234L; filePath = "/sdcard/a.pdf"; setExtension("pdf")
        })
        assertEquals(listOf<Any>("a.pdf", 1234L, "/sdcard/a.pdf", "pdf"),
            listOf(file.fileName, file.fileSize, file.filePath, file.extensionString))

        // Outgoing calls are stored with status 6, incoming ones with 3: both read back as calls.
        val call = roundTrip(CallMessage().common(AbstractMessage.IN_CALL, outgoing = false).apply { callDuration = 65_000L })
        assertEquals(65_000L, call.callDuration)
    }

    @Test
    fun locationTakesItsAddressInPlaceOfTheTranslation() {
        val back = roundTrip(LocationMessage().common(AbstractMessage.OUT_LOCATION).apply {
            latitude = 46.414382; longitude = 10.013988; address = "Main street 1"
        })
        // A delta of 0.0 demands the exact double back, so coordinates must not lose precision in
        // the payload.
        assertEquals(46.414382, back.latitude, 0.0)
        assertEquals(10.013988, back.longitude, 0.0)
        assertEquals("Main street 1", back.address)
        // The address set on the location reappears as translatedText after the round trip.
        assertEquals("Main street 1", back.translatedText)
    }

    @Test
    fun contactAndNotificationKeepTheirFields() {
        val contact = roundTrip(SendContactMessage().common(AbstractMessage.OUT_CONTACT).apply {
            name = "Ann"; contactJid = "ann@localhost"; emails = listOf("a@b.c", "d@e.f"); phones = listOf("+100")
        })
        assertEquals(listOf<Any>("Ann", "ann@localhost", listOf("a@b.c", "d@e.f"), listOf("+100")),
            listOf(contact.name, contact.contactJid, contact.emails, contact.phones))

        val note = roundTrip(NotificationMessage().common(AbstractMessage.NOTIFICATION).apply {
            title = "t"; translatedTitle = "tt"; headerUrl = "h"; message = "m"; translatedMessage = "tm"
            btnTitle = "b"; imageUrl = "i"; btnUrl = "u"
        })
        assertEquals(listOf("t", "tt", "h", "m", "tm", "b", "i", "u"),
            listOf(note.title, note.translatedTitle, note.headerUrl, note.message, note.translatedMessage,
                note.btnTitle, note.imageUrl, note.btnUrl))
    }

    @Test
    fun aTruncatedPayloadOrAnUnknownStatusIsAnError() {
        val entity = LocationMessage().common(AbstractMessage.OUT_LOCATION).toEntity()
        // copyOf(10) keeps only the first 10 bytes of the encoded location, so reading it back
        // runs out of input. The !! holds because a freshly mapped location entity has a payload.
        entity.payload = entity.payload!!.copyOf(10)
        assertThrows(EOFException::class.java) { entity.toMessage() }

        // A bare Message2 whose status 99 matches no message kind. Any RuntimeException subclass
        // satisfies the assertion.
        val unknown = Message2().apply { status = 99 }
        assertThrows(RuntimeException::class.java) { unknown.toMessage() }
    }
}
