/*
 * Holds a text chat message plus link-preview data (image, description, url, host) and an
 * auto-reply end time. getMessage picks which text to show from the message direction. Parceling
 * writes the superclass data and then the four link fields; the Parcel constructor reads them back
 * in that order, and autoReplyEndTime is not part of the parcel, so a rebuilt copy has 0 there.
 */
package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TextMessage extends AbstractMessage implements Parcelable {

    private String linkPreviewImage = "";
    private String linkPreviewDescription = "";
    private String linkPreviewUrl = "";
    private String linkHost = "";
    private long autoReplyEndTime = 0;

    public static final Parcelable.Creator<TextMessage> CREATOR = new Parcelable.Creator<TextMessage>() {

        public TextMessage createFromParcel(Parcel source) {
            return new TextMessage(source);
        }

        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };

    public TextMessage(){}

    /**
     * Reads superclass data first, then image, description, url and host; changing this order
     * without changing writeToParcel shifts every field.
     */
    private TextMessage(Parcel source) {
        super.readFromParcel(source);
        this.linkPreviewImage = source.readString();
        this.linkPreviewDescription = source.readString();
        this.linkPreviewUrl = source.readString();
        this.linkHost = source.readString();
    }

    /**
     * Incoming messages show the translated text; any other direction shows the original text.
     */
    public String getMessage() {
        return getDirection() == Direction.Incoming ? getTranslatedText() : getOriginalText();
    }

    public String getLinkPreviewImage() {
        return linkPreviewImage;
    }

    public void setLinkPreviewImage(String linkPreviewImage) {
        this.linkPreviewImage = linkPreviewImage;
    }

    public String getLinkPreviewDescription() {
        return linkPreviewDescription;
    }

    public void setLinkPreviewDescription(String linkPreviewDescription) {
        this.linkPreviewDescription = linkPreviewDescription;
    }

    public String getLinkPreviewUrl() {
        return linkPreviewUrl;
    }

    public void setLinkPreviewUrl(String linkPreviewUrl) {
        this.linkPreviewUrl = linkPreviewUrl;
    }

    public String getLinkHost() {
        return linkHost;
    }

    public void setLinkHost(String linkPreviewHost) {
        this.linkHost = linkPreviewHost;
    }

    public Long getAutoReplyEndTime() {
        return autoReplyEndTime;
    }

    public void setAutoReplyEndTime(Long autoReplyEndTime) {
        // A null argument is stored as 0, so the getter never returns null.
        this.autoReplyEndTime = autoReplyEndTime == null ? 0 : autoReplyEndTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(linkPreviewImage);
        dest.writeString(linkPreviewDescription);
        dest.writeString(linkPreviewUrl);
        dest.writeString(linkHost);
    }

}
