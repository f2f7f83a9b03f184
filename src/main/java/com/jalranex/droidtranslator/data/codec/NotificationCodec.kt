/*
 * Serializes a NotificationInfo as nine consecutive UTF strings with DataOutputStream, and reads
 * them back with DataInputStream in the same order.
 */
package com.jalranex.droidtranslator.data.codec

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/** Converts notification content to and from a blob of nine UTF strings. */
object NotificationCodec {

    data class NotificationInfo(
        val title: String,
        val transTitle: String,
        val header: String,
        val text: String,
        val transMessage: String,
        val btnTitle: String,
        val btnTransTitle: String,
        val picMain: String,
        val btnUrl: String
    ) : ContentModel

    @Throws(IOException::class)
    fun decode(blob: ByteArray): NotificationInfo {
        return ByteArrayInputStream(blob).use { byteInput ->
            DataInputStream(byteInput)
                .run {
                    // Arguments are evaluated left to right, so the nth readUTF fills the nth
                    // constructor field, matching the write order in encode. A blob with fewer
                    // than nine strings throws EOFException.
                    NotificationInfo(
                        readUTF(), readUTF(), readUTF(), readUTF(), readUTF(),
                        readUTF(), readUTF(), readUTF(), readUTF()
                    )
                }
        }
    }

    /**
     * Each string takes 2 length bytes plus its modified UTF-8 bytes, so nine empty strings encode
     * to 18 bytes. A string longer than 65535 encoded bytes makes writeUTF throw.
     */
    fun encode(content: NotificationInfo): ByteArray {
        return content.run {
            ByteArrayOutputStream()
                .use {
                    DataOutputStream(it).apply {
                        writeUTF(title)
                        writeUTF(transTitle)
                        writeUTF(header)
                        writeUTF(text)
                        writeUTF(transMessage)
                        writeUTF(btnTitle)
                        writeUTF(btnTransTitle)
                        writeUTF(picMain)
                        writeUTF(btnUrl)
                    }.flush()
                    it.toByteArray()
                }
        }
    }
}
