/*
 * Stores the list of extra language codes as a four-byte count followed by each code as a
 * length-prefixed string, and rebuilds the list by reading that count first.
 */
package com.jalranex.droidtranslator.data.langs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object LangsSerializer {

    fun serialize(content: LangsModel): ByteArray {
        val stream = ByteArrayOutputStream().use {
            val dataStream = DataOutputStream(it)

            // For example, ["en", "de"] gives 4 + (2+2) + (2+2) = 12 bytes.
            dataStream.writeInt(content.additionalLangs.size)
            content.additionalLangs.forEach { dataStream.writeUTF(it) }

            dataStream.flush()

            it.toByteArray()
        }
        return stream
    }

    fun deserialize(blob: ByteArray): LangsModel {

        val stream = ByteArrayInputStream(blob).use {
            val dataStream = DataInputStream(it)
            val count = dataStream.readInt()
            val additionalLangs = mutableListOf<String>()
            // A negative count leaves the list empty, while a count larger than the number of
            // stored entries makes readUTF throw EOFException.
            for (i in 0 until count) {
                additionalLangs.add(dataStream.readUTF())
            }

            LangsModel(
                additionalLangs = additionalLangs
            )
        }
        return stream
    }


    data class LangsModel(
        val additionalLangs: MutableList<String>,
    )
}
