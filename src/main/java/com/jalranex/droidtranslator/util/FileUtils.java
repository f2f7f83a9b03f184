package com.jalranex.droidtranslator.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.FileMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Where the app keeps its files on external storage, and small file helpers. Every directory
 * getter creates its directory when it is missing.
 */
public final class FileUtils {

    /** Extensions (lower case, no dot) played as video. */
    public static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "m4v", "mkv", "webm", "avi", "mov");

    /** Extensions (lower case, no dot) played as music. */
    public static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "m4a", "wav", "ogg", "flac", "aac", "wma", "amr");

    /** Extensions (lower case, no dot) shown as pictures. */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    /** Voice messages recorded in the chat are named with this prefix (ChatAdapter shows them as voice rows). */
    private static final String AUDIO_MESSAGE_PREFIX = "drotr_audio_message_";

    private static final String AUDIO_MESSAGE_EXTENSION = ".m4a";

    private FileUtils() {
    }

    private static String directory(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "DROTR" + File.separator + name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getFilesDirectory() {
        return directory("Files");
    }

    public static String getAudioRecordsDirectory() {
        return directory("AudioRecords");
    }

    public static String getBackupsDirectory() {
        return directory("Backups");
    }

    /** A new path in the audio records directory for a voice message being recorded. */
    public static String getNewAudioMessagePath() {
        return getAudioRecordsDirectory() + File.separator + AUDIO_MESSAGE_PREFIX + System.currentTimeMillis() + AUDIO_MESSAGE_EXTENSION;
    }

    public static boolean isAudioMessageFile(String fileName) {
        return fileName != null && new File(fileName).getName().startsWith(AUDIO_MESSAGE_PREFIX);
    }

    /** The lower-case extension of the file name without the dot, or "" when it has none. */
    public static String getExtension(String filePath) {
        String name = new File(filePath).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The path without the extension of its last segment. */
    public static String removeExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path;
    }

    public static boolean isEmptyDirectory(File dir) {
        String[] members = dir.list();
        return members == null || members.length == 0;
    }

    public static void deleteRecursively(File file) {
        File[] members = file.listFiles();
        if (members != null) {
            for (File member : members) {
                deleteRecursively(member);
            }
        }
        file.delete();
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /** Moves inputDir + name to outputDir + name (both directories end with a separator). */
    public static void moveFile(String inputDir, String name, String outputDir) {
        new File(outputDir).mkdirs();
        new File(inputDir + name).renameTo(new File(outputDir + name));
    }

    public static boolean isImageFile(String path) {
        return path != null && IMAGE_EXTENSIONS.contains(getExtension(path));
    }

    /** Copies the whole input to the output; closing both is left to the caller. */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        output.flush();
    }

    /** Deletes the local files of the file messages among the messages. */
    public static void deleteFileMessages(List<AbstractMessage> messages) {
        for (AbstractMessage message : messages) {
            if (message instanceof FileMessage) {
                deleteFile(((FileMessage) message).getFilePath());
            }
        }
    }

    /** The asset URI of a country's flag (flags/<code>.png), or "" when there is no country. */
    public static String getFlagAssetPath(String countryCode) {
        if (countryCode == null || countryCode.isEmpty()) {
            return "";
        }
        return "file:///android_asset/flags/" + countryCode + ".png";
    }

    /**
     * The file path behind a file:, media or document URI, or null when it has none (then the
     * content can only be read through the resolver).
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                String[] split = documentId.split(":");
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + File.separator + split[1];
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                if (documentId.startsWith("raw:")) {
                    return documentId.substring(4);
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = documentId.split(":");
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split.length > 1 ? split[1] : ""});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
