/*
 * Turns a LinkModel into a byte array and back with Java data streams, writing four strings and
 * then one long in a fixed order that deserialize must read in exactly the same order. Each string
 * is stored as a two-byte length followed by modified UTF-8, so the blob holds no field names or
 * version marker.
 */
package com.jalranex.droidtranslator.data.codec

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object LinkSerializer {
    fun serialize(content: LinkModel): ByteArray {
        val stream = ByteArrayOutputStream().use {
            val dataStream = DataOutputStream(it)
            // writeUTF throws UTFDataFormatException when a string encodes to more than 65535
            // bytes.
            dataStream.writeUTF(content.linkImage)
            dataStream.writeUTF(content.linkDescription)
            dataStream.writeUTF(content.linkUrl)
            dataStream.writeUTF(content.linkHost)
            dataStream.writeLong(content.autoreplyEndTime)
            dataStream.flush()

            it.toByteArray()
        }
        return stream
    }

    fun deserialize(blob: ByteArray): LinkModel {
        val stream = ByteArrayInputStream(blob).use {
            val dataStream = DataInputStream(it)

            // Reads must follow the write order, and a blob that ends early makes readUTF or
            // readLong throw EOFException.
            val linkImage = dataStream.readUTF()
            val linkDescription = dataStream.readUTF()
            val linkUrl = dataStream.readUTF()
            val linkHost = dataStream.readUTF()
            val autoreplyEndTime = dataStream.readLong()

            LinkModel(
                linkImage = linkImage,
                linkDescription = linkDescription,
                linkUrl = linkUrl,
                linkHost = linkHost,
                autoreplyEndTime = autoreplyEndTime
            )
        }
        return stream
    }


    data class LinkModel(
        val linkImage: String = "",
        val linkDescription: String = "",
        val linkUrl: String = "",
        val linkHost: String = "",
        val autoreplyEndTime: Long = 0
    ) : SerializableModel

}
