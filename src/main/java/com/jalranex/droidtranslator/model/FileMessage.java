/*
 * Holds a chat message that carries a file: its name, size, path and extension, plus playback
 * position and voice-translation flags that a view can set and read. It is Parcelable:
 * writeToParcel writes the superclass fields and then the four file fields, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order. Only those file fields
 * travel in the parcel, so the playback and voice-translation fields of a rebuilt copy hold their
 * defaults.
 */
package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalranex.droidtranslator.enums.FileType;

public class FileMessage extends AbstractMessage implements Parcelable {

    /**
     * Rebuilds a FileMessage through the protected Parcel constructor; newArray only allocates an
     * empty array of the given size.
     */
    public static final Creator<FileMessage> CREATOR = new Creator<FileMessage>() {
        @Override
        public FileMessage createFromParcel(Parcel source) {
            return new FileMessage(source);
        }

        @Override
        public FileMessage[] newArray(int size) {
            return new FileMessage[size];
        }
    };

    private boolean isPlaying;
    private double progress;
    private int currentTrackPosition;
    private int trackDuration;
    private String fileName = "";
    private long fileSize = 0;
    private String filePath = "";
    private String extension = "";
    private boolean isVisibleVoiceTranslation;
    private boolean isProcessingVoiceTranslation;

    public FileMessage() {}

    /**
     * Reads the superclass state first, then name, size, path and extension; this order must stay
     * in step with writeToParcel or every later value is read from the wrong position.
     */
    protected FileMessage(Parcel in) {
        super.readFromParcel(in);
        fileName = in.readString();
        fileSize = in.readLong();
        filePath = in.readString();
        extension = in.readString();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getExtensionString() {
        return extension;
    }

    /**
     * A null or empty extension gives FileType.OTHER; any other string must equal a FileType
     * constant name exactly, case included, or valueOf throws IllegalArgumentException.
     */
    public FileType getExtension() {
        return TextUtils.isEmpty(extension) ? FileType.OTHER : FileType.valueOf(extension);
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getCurrentTrackPosition() {
        return currentTrackPosition;
    }

    public void setCurrentTrackPosition(int currentTrackPosition) {
        this.currentTrackPosition = currentTrackPosition;
    }

    public int getTrackDuration() {
        return trackDuration;
    }

    public void setTrackDuration(int trackDuration) {
        this.trackDuration = trackDuration;
    }

    public boolean isVisibleVoiceTranslation() {
        return isVisibleVoiceTranslation;
    }

    public void setVisibleVoiceTranslation(boolean visibleVoiceTranslation) {
        isVisibleVoiceTranslation = visibleVoiceTranslation;
    }

    public boolean isProcessingVoiceTranslation() {
        return isProcessingVoiceTranslation;
    }

    public void setProcessingVoiceTranslation(boolean processingVoiceTranslation) {
        isProcessingVoiceTranslation = processingVoiceTranslation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first so the Parcel constructor can start with readFromParcel.
        super.writeToParcel(dest, flags);
        dest.writeString(fileName);
        dest.writeLong(fileSize);
        dest.writeString(filePath);
        dest.writeString(extension);
    }
}
