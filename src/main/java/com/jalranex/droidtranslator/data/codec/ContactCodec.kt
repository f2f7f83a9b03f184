/*
 * Serializes a ContactInfo to a byte array and back using DataOutputStream and DataInputStream.
 * The id and name are written as UTF strings, then an int count followed by that many email
 * strings, then the same for phones. decode reads the fields in exactly the order encode writes
 * them, so the two must change together.
 */
package com.jalranex.droidtranslator.data.codec

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/** Converts contact content to and from a blob: id, name, then size-prefixed email and phone lists. */
object ContactCodec {
    data class ContactInfo(
        val id: String,
        val name: String,
        val emails: List<String>,
        val phones: List<String>
    ) : ContentModel

    @Throws(IOException::class)
    fun decode(blob: ByteArray): ContactInfo {
        return ByteArrayInputStream(blob).use { byteInput ->
            DataInputStream(byteInput)
                .run {
                    // Each string is a 2-byte length followed by its modified UTF-8 bytes, and a
                    // truncated blob throws EOFException.
                    val id = readUTF()
                    val name = readUTF()
                    val emails = ArrayList<String>()
                    val emailsSize = readInt()
                    for (i in 0 until emailsSize) {
                        emails.add(readUTF())
                    }
                    val phonesSize = readInt()
                    // A negative emails count just leaves emails empty, but a negative phones
                    // count makes this constructor throw IllegalArgumentException.
                    val phones = ArrayList<String>(phonesSize)
                    for (i in 0 until phonesSize) {
                        phones.add(readUTF())
                    }
                    ContactInfo(id, name, emails, phones)
                }
        }
    }

    /**
     * For id "a", name "b" and two empty lists, the result is 3+3+4+4 = 14 bytes. A string longer
     * than 65535 encoded bytes makes writeUTF throw.
     */
    fun encode(content: ContactInfo): ByteArray {
        return content.run {
            ByteArrayOutputStream()
                .use {
                    DataOutputStream(it).apply {
                        writeUTF(id)
                        writeUTF(name)
                        writeInt(emails.size)
                        for (email in emails) {
                            writeUTF(email)
                        }
                        writeInt(phones.size)
                        for (phone in phones) {
                            writeUTF(phone)
                        }
                    }.flush()
                    it.toByteArray()
                }
        }
    }

}
