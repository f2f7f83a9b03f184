package com.jalranex.droidtranslator.util;

import android.os.Environment;

import java.io.File;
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
    public static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "wav", "ogg", "flac", "aac", "wma", "amr");

    /** Voice messages recorded in the chat are named with this prefix. */
    private static final String AUDIO_MESSAGE_PREFIX = "voice_message_";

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
}
