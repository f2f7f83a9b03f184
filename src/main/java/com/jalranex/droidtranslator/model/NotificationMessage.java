/*
 * Holds a notification's title and text with their translations, plus header, image and button
 * strings, and moves it between components as a Parcelable. CREATOR builds instances through the
 * private Parcel constructor. That constructor reads the superclass fields via readFromParcel,
 * then the eight strings in the exact order writeToParcel writes them. A parcel carries no field
 * names, so a write added, dropped or moved without the matching read shifts every later value
 * into the wrong field.
 */
package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A service notification: a title and a text, each with its translation, an optional header link,
 * picture and button.
 */
public class NotificationMessage extends AbstractMessage implements Parcelable {
    private String title;
    private String translatedTitle;
    private String headerUrl;
    private String message;
    private String translatedMessage;
    private String imageUrl;
    private String btnTitle;
    private String btnUrl;

    /**
     * Parcel uses this object to rebuild NotificationMessage objects and arrays of them, and it
     * looks for it by the field name CREATOR.
     */
    public static final Parcelable.Creator<NotificationMessage> CREATOR = new Parcelable.Creator<NotificationMessage>() {
        public NotificationMessage createFromParcel(Parcel source) {
            return new NotificationMessage(source);
        }

        public NotificationMessage[] newArray(int size) {
            return new NotificationMessage[size];
        }
    };

    /**
     * Every string starts as null, so getters return null for any part not set.
     */
    public NotificationMessage() {}

    /**
     * Reads in writeToParcel's order: superclass fields, then the eight strings.
     */
    private NotificationMessage(Parcel source) {
        super.readFromParcel(source);
        this.title = source.readString();
        this.translatedTitle = source.readString();
        this.headerUrl = source.readString();
        this.message = source.readString();
        this.translatedMessage = source.readString();
        this.imageUrl = source.readString();
        this.btnTitle = source.readString();
        this.btnUrl = source.readString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTranslatedTitle() {
        return translatedTitle;
    }

    public void setTranslatedTitle(String translatedTitle) {
        this.translatedTitle = translatedTitle;
    }

    public String getHeaderUrl() {
        return headerUrl;
    }

    public void setHeaderUrl(String headerUrl) {
        this.headerUrl = headerUrl;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTranslatedMessage() {
        return translatedMessage;
    }

    public void setTranslatedMessage(String translatedMessage) {
        this.translatedMessage = translatedMessage;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBtnTitle() {
        return btnTitle;
    }

    public void setBtnTitle(String btnTitle) {
        this.btnTitle = btnTitle;
    }

    public String getBtnUrl() {
        return btnUrl;
    }

    public void setBtnUrl(String btnUrl) {
        this.btnUrl = btnUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields come first. The superclass's readFromParcel must consume exactly what
        // its writeToParcel writes, or the strings below are read from the wrong position.
        super.writeToParcel(dest, flags);
        // Any of the eight strings may be null, and writeString and readString carry the null
        // through.
        dest.writeString(title);
        dest.writeString(translatedTitle);
        dest.writeString(headerUrl);
        dest.writeString(message);
        dest.writeString(translatedMessage);
        dest.writeString(imageUrl);
        dest.writeString(btnTitle);
        dest.writeString(btnUrl);
    }
}
