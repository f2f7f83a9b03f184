/*
 * Sorts a file path into a category that carries a list icon, and opens the file in a matching
 * app. fromFileName (also reachable as resolve) picks the constant from the extension lists in
 * FileUtils and from substring checks on the lowercased path. A caller then invokes open on that
 * constant with a View, whose context starts the viewer. Most constants delegate to the
 * companion's openFile, which builds a FileProvider content URI, derives a MIME type and fires an
 * ACTION_VIEW intent. VIDEO hands the URI to VideoPlayerActivity, and MUSIC sends it typed as
 * audio/mp3.
 */
package com.jalranex.droidtranslator.enums

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.support.annotation.DrawableRes
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast

import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.presentation.ui.activities.VideoPlayerActivity
import com.jalranex.droidtranslator.util.FileUtils

import java.io.File

/**
 * Each constant carries its list icon as a drawable resource id.
 */
enum class FileType(@DrawableRes val iconRes: Int) {

    ZIP(R.drawable.archive_icon) {
        override fun open(view: View, filePath: String) {
            Resolver.openFile(view.context, filePath)
        }
    },
    VIDEO(R.drawable.video_icon) {
        override fun open(view: View, filePath: String) {
            // A missing file makes this a silent no-op, unlike openFile, which shows a
            // file_not_found toast.
            if (Resolver.fileExists(filePath)) {
                // The authority string must match the app's declared FileProvider, or
                // getUriForFile throws IllegalArgumentException.
                val videoUri = FileProvider.getUriForFile(
                        view.context,
                        "com.jalranex.droidtranslator.provider",
                        File(filePath)
                )

                val intent = VideoPlayerActivity.createIntent(videoUri, view.context)
                view.context.startActivity(intent)
            }
        }
    },
    DOC(R.drawable.doc_icon) {
        override fun open(view: View, filePath: String) {
            Resolver.openFile(view.context, filePath)
        }
    },
    PDF(R.drawable.pdf_icon) {
        override fun open(view: View, filePath: String) {
            Resolver.openFile(view.context, filePath)
        }
    },
    MUSIC(R.drawable.music_icon) {
        override fun open(view: View, filePath: String) {
            if (Resolver.fileExists(filePath)) {
                val file = File(filePath)

                val audioUri = FileProvider.getUriForFile(
                        view.context,
                        "com.jalranex.droidtranslator.provider",
                        file
                )

                // The read-grant flag lets the receiving app read the content URI; assigning flags
                // replaces any flags already set.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    this.setDataAndType(audioUri, "audio/mp3")
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                // Checking resolveActivity first avoids ActivityNotFoundException when no
                // installed app handles audio/mp3, showing a toast instead.
                if (intent.resolveActivity(view.context.packageManager) != null) {
                    view.context.startActivity(intent)
                } else {
                    Toast.makeText(view.context, R.string.error_wrong_file, Toast.LENGTH_SHORT).show()
                }
            }
        }
    },
    PPT(R.drawable.ppt_icon) {
        override fun open(view: View, filePath: String) {
            Resolver.openFile(view.context, filePath)
        }
    },
    OTHER(R.drawable.file_icon) {
        override fun open(view: View, filePath: String) {
            Resolver.openFile(view.context, filePath)
        }
    };

    /**
     * filePath is a filesystem path, not a URI; view only supplies the Context used to start
     * activities and show toasts.
     */
    abstract fun open(view: View, filePath: String)

    companion object Resolver {
        // Java callers reach the companion as FileType.resolver.
        @JvmField
        val resolver: Resolver = this

        private fun openFile(context: Context, filePath: String) {
            if (fileExists(filePath)) {
                val uri = FileProvider.getUriForFile(
                        context,
                        "com.jalranex.droidtranslator.provider",
                        File(filePath)
                )

                val index = filePath.lastIndexOf(".")
                val ext = filePath.substring(index + 1)

                val mimeType = getMimeType(uri, context) ?: when (ext) {
                    "txt" -> "text/*"
                    "jpg", "png" -> "image/*"
                    "pdf" -> "application/pdf"
                    else -> "*/*"
                }

                Log.e(
                        "OpenFile",
                        "mimeType: $mimeType | ext: $ext | path: $filePath"
                )

                val intent = Intent().apply {
                    action = Intent.ACTION_VIEW
                    setDataAndType(uri, mimeType)
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                // Without this check, startActivity would throw when no app accepts the URI and
                // MIME type.
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                } else {
                    Toast.makeText(context, R.string.error_wrong_file, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, R.string.file_not_found, Toast.LENGTH_SHORT).show()
            }
        }

        // Order matters. A path containing ".3gp" is settled before the audio list is checked, so
        // it never becomes MUSIC. Substring tests match anywhere in the path and also catch
        // ".docx" and ".pptx".
        fun fromFileName(filePath: String?): FileType {
            // A null path is treated as OTHER rather than throwing.
            if (filePath == null) return OTHER

            val extension = FileUtils.getExtension(filePath)

            return when {
                extension in FileUtils.VIDEO_EXTENSIONS -> VIDEO
                filePath.toLowerCase().contains(".3gp") ->
                    if (hasVideoDuration(filePath)) VIDEO else OTHER
                filePath.toLowerCase().contains(".pdf") -> PDF
                filePath.toLowerCase().contains(".zip") -> ZIP
                filePath.toLowerCase().contains(".doc") -> DOC
                extension in FileUtils.AUDIO_EXTENSIONS -> MUSIC
                filePath.toLowerCase().contains(".ppt") -> PPT
                else -> OTHER
            }
        }

        fun resolve(filePath: String?): FileType = fromFileName(filePath)

        // Checks the raw filesystem path, so a directory at that path also counts as existing.
        fun fileExists(path: String): Boolean {
            return File(path).exists()
        }

        fun exists(path: String): Boolean = fileExists(path)

        // Content URIs, such as FileProvider produces, are answered by the ContentResolver; any
        // other URI is looked up by its URL extension in MimeTypeMap, and null means the type is
        // unknown.
        private fun getMimeType(uri: Uri, context: Context): String? {
            return if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                context.contentResolver.getType(uri)
            } else {
                MimeTypeMap
                        .getFileExtensionFromUrl(uri.toString())
                        .toLowerCase()
                        .run {
                            MimeTypeMap
                                    .getSingleton()
                                    .getMimeTypeFromExtension(this)
                        }
            }
        }

        // Any exception from setDataSource or metadata extraction yields false, and the finally
        // block releases the retriever on every path, including that early return.
        private fun hasVideoDuration(filePath: String): Boolean {
            val retriever = MediaMetadataRetriever()
            val hasVideo = try {
                retriever.apply {
                    setDataSource(filePath)
                }.run {
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
                }
            } catch (e: Exception) {
                return false
            } finally {
                retriever.release()
            }
            if (hasVideo == null) return false
            // the metadata value itself is not evaluated
            return false
        }
    }
}
