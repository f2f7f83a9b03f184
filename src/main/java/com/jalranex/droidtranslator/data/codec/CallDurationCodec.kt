/*
 * Turns a call duration into an 8-byte big-endian blob and reads it back with Java's data streams;
 * decode reads only the first eight bytes and throws EOFException, an IOException, on a shorter
 * blob.
 */
package com.jalranex.droidtranslator.data.codec

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

object CallDurationCodec {

    data class CallDuration(val duration: Long) : ContentModel {
        override fun toString(): String = "Model(duration=$duration)"
    }

    fun encode(content: CallDuration): ByteArray {
        val baos = ByteArrayOutputStream()
        DataOutputStream(baos).use { dos ->
            dos.writeLong(content.duration)
        }
        // By this point use has closed and flushed the stream, so the array holds the whole long;
        // for a duration of 1000 it is 00 00 00 00 00 00 03 E8.
        return baos.toByteArray()
    }

    @Throws(IOException::class)
    fun decode(blob: ByteArray): CallDuration {
        return ByteArrayInputStream(blob).use { bais ->
            DataInputStream(bais).use { dis ->
                CallDuration(dis.readLong())
            }
        }
    }
}
