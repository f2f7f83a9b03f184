/*
 * Converts message content between byte arrays and typed models, picking a codec by the message's
 * integer type code. decode and encode group the codes the same way, so, for example, codes 3 and
 * 6 pass through CallDurationCodec in both directions. An unlisted code throws RuntimeException in
 * either method, and codes 22 to 24 decode but encode to null.
 */
package com.jalranex.droidtranslator.data.backup

import com.jalranex.droidtranslator.data.codec.CallDurationCodec
import com.jalranex.droidtranslator.data.codec.ContactCodec
import com.jalranex.droidtranslator.data.codec.ContentModel
import com.jalranex.droidtranslator.data.codec.FileInfoCodec
import com.jalranex.droidtranslator.data.codec.LinkSerializer
import com.jalranex.droidtranslator.data.codec.LocationCodec
import com.jalranex.droidtranslator.data.codec.NotificationCodec
import com.jalranex.droidtranslator.data.codec.StickerSerializer
import com.jalranex.droidtranslator.data.dto.MessageRecord
import com.jalranex.droidtranslator.enums.FileType
import com.jalranex.droidtranslator.presentation.ui.adapters.MediaType
import com.jalranex.droidtranslator.util.FileUtils
import java.io.File

object MessageCodec {

    fun decode(type: Int, content: ByteArray): ContentModel {
        return when(type) {
            // Each branch hands the raw bytes to the codec for its group; for example, type 13 is
            // decoded by FileInfoCodec.
            1, 4 -> LinkSerializer.deserialize(content)
            2, 5, 7, 8,
            12, 13, 14, 15 -> FileInfoCodec.decode(content)
            3, 6 -> CallDurationCodec.decode(content)
            10, 11 -> LocationCodec.decode(content)
            17, 18 -> StickerSerializer.deserialize(content)
            22 -> NotificationCodec.decode(content)
            23, 24 -> ContactCodec.decode(content)
            else -> throw RuntimeException("unknown message type")
        }
    }

    fun encode(type: Int, message: MessageRecord): ByteArray? {
        return when (type) {
            1, 4 -> {
                // Nothing from the message is used: a LinkModel built with default arguments is
                // serialized for both type 1 and type 4.
                LinkSerializer.serialize(LinkSerializer.LinkModel())
            }
            2, 5, 7, 8,
            12, 13, 14, 15 -> {
                // The stored path depends on the file name: audio-message files resolve under the
                // audio records directory and all others under the general files directory, joined
                // with the platform separator.
                val path = if (FileUtils.isAudioMessageFile(message.fileName)) {
                    FileUtils.getAudioRecordsDirectory() + File.separator + message.fileName
                } else {
                    FileUtils.getFilesDirectory() + File.separator + message.fileName
                }
                // Images are recorded as FileType OTHER; every other media type uses the FileType
                // derived from the file name.
                val fileType = if (MediaType.fromFileName(message.fileName) == MediaType.Image) {
                    FileType.OTHER.name
                } else {
                    FileType.fromFileName(message.fileName).name
                }

                val fileInfo = FileInfoCodec.FileInfo(message.fileName, message.fileSize, path, fileType)
                FileInfoCodec.encode(fileInfo)
            }
            3, 6 -> {
                val callDuration = CallDurationCodec.CallDuration(message.callDuration)
                CallDurationCodec.encode(callDuration)
            }
            10, 11 -> {
                val location = LocationCodec.Location2(message.latitude, message.longitude)
                LocationCodec.encode(location)
            }
            17, 18 -> {
                // stickerId is narrowed to Int, and stickerFree counts as true only when it equals
                // 1, so 0 or 2 gives false.
                val stickerModel = StickerSerializer.StickerModel2(
                        message.stickerId.toInt(),
                        message.stickerBoxName, message
                        .stickerPrice, message.stickerFree == 1,
                        message.stickerAuthor)
                StickerSerializer.serialize(stickerModel)
            }
            // These types yield no bytes even though decode accepts them, so callers must handle a
            // null result.
            22 -> null
            23, 24 -> null
            else -> throw RuntimeException("unknown message type: $type")
        }
    }

}
