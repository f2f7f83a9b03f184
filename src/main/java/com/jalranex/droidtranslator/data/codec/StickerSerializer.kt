/*
 * Encodes a StickerModel2 as a fixed sequence of an int, a string, a double, a boolean and another
 * string, and decodes it by reading the same types in the same order. Reordering or adding a field
 * on only one side makes older blobs decode into wrong values or fail.
 */
package com.jalranex.droidtranslator.data.codec

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object StickerSerializer {

    fun serialize(content: StickerModel2): ByteArray {
        val stream = ByteArrayOutputStream().use {
            val dataStream = DataOutputStream(it)
            dataStream.writeInt(content.stickerId)
            dataStream.writeUTF(content.boxName)
            // Apart from the two length-prefixed strings, every field has a fixed width: four
            // bytes for the id, eight for the price and one for the flag.
            dataStream.writeDouble(content.price)
            dataStream.writeBoolean(content.free)
            dataStream.writeUTF(content.author)
            dataStream.flush()

            it.toByteArray()
        }
        return stream
    }

    fun deserialize(blob: ByteArray): StickerModel2 {
        val stream = ByteArrayInputStream(blob).use {
            val dataStream = DataInputStream(it)

            val stickerId = dataStream.readInt()
            val boxName = dataStream.readUTF()
            val price = dataStream.readDouble()
            val free = dataStream.readBoolean()
            val author = dataStream.readUTF()

            StickerModel2(
                stickerId = stickerId,
                boxName = boxName,
                price = price,
                free = free,
                author = author
            )
        }
        return stream
    }


    data class StickerModel2 (
        val stickerId: Int,
        val boxName: String,
        val price: Double,
        val free: Boolean,
        val author: String
    ) : SerializableModel

}
