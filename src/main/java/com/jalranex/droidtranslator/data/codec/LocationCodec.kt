/*
 * Stores a coordinate pair as two 8-byte IEEE doubles, latitude first and then longitude, so every
 * encoded blob is 16 bytes long.
 */
package com.jalranex.droidtranslator.data.codec

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

object LocationCodec {

    data class Location2(val latitude: Double, val longitude: Double) : ContentModel {
        override fun toString(): String = "Model(latitude=$latitude, longitude=$longitude)"
    }

    fun encode(content: Location2): ByteArray {
        val baos = ByteArrayOutputStream()
        DataOutputStream(baos).use { dos ->
            dos.writeDouble(content.latitude)
            dos.writeDouble(content.longitude)
        }
        return baos.toByteArray()
    }

    @Throws(IOException::class)
    fun decode(blob: ByteArray): Location2 {
        // Kotlin evaluates arguments left to right, so the first readDouble becomes latitude, as
        // encode wrote it; fewer than 16 bytes throws EOFException, and extra bytes are ignored.
        return ByteArrayInputStream(blob).use { bais ->
            DataInputStream(bais).use { dis ->
                Location2(dis.readDouble(), dis.readDouble())
            }
        }
    }
}
