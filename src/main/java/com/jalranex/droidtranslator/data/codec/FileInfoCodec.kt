/*
 * Stores file metadata as a fixed record: name, size, path, extension. Strings go through
 * writeUTF, a 2-byte length plus modified UTF-8, and size goes through writeLong. Decode reads the
 * fields back in the same order, so any change to one method must be mirrored in the other.
 */
package com.jalranex.droidtranslator.data.codec

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

object FileInfoCodec {

    data class FileInfo(
        val name: String,
        val size: Long,
        val path: String,
        val extension: String,
    ) : ContentModel {
        override fun toString(): String =
            "Model(name=$name, size=$size, path=$path, extension=$extension)"
    }

    fun encode(content: FileInfo): ByteArray {
        val baos = ByteArrayOutputStream()
        DataOutputStream(baos).use { dos ->
            dos.writeUTF(content.name)
            dos.writeLong(content.size)
            dos.writeUTF(content.path)
            dos.writeUTF(content.extension)
        }
        return baos.toByteArray()
    }

    @Throws(IOException::class)
    fun decode(blob: ByteArray): FileInfo {
        return ByteArrayInputStream(blob).use { bais ->
            DataInputStream(bais).use { dis ->
                val name = dis.readUTF()
                val size = dis.readLong()
                val path = dis.readUTF()
                val extension = dis.readUTF()
                FileInfo(name, size, path, extension)
            }
        }
    }
}
