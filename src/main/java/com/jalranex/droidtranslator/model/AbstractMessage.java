/*
 * Holds one chat message: peer, packet, sender and receiver ids, a date and a previous date, a
 * direction, an integer type code from the constants below, an integer state, original and
 * translated text, and display flags such as selection and action mode. The class supplies no
 * CREATOR of its own. A subclass parcels it by calling writeToParcel and readFromParcel and then
 * handling its own extra fields. Both methods use the same field order. isStateChangeValid is a
 * standalone rule that compares two state values.
 */
package com.jalranex.droidtranslator.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

@SuppressLint("ParcelCreator")
public class AbstractMessage implements Parcelable {

    /**
     * Integer codes kept in the type field and parceled with writeInt. MessageType below reuses
     * only the IN_ codes and the codes that have no IN_/OUT_ pair.
     */
    public static final int IN_TEXT = 1;
    public static final int IN_FILE = 2;
    public static final int IN_CALL = 3;
    public static final int OUT_TEXT = 4;
    public static final int OUT_FILE = 5;
    public static final int OUT_CALL = 6;
    public static final int IN_IMAGE = 7;
    public static final int OUT_IMAGE = 8;
    public static final int TYPING = 9;
    public static final int IN_LOCATION = 10;
    public static final int OUT_LOCATION = 11;
    public static final int IN_AUDIO = 12;
    public static final int OUT_AUDIO = 13;
    public static final int IN_VOICE_MESSAGE = 14;
    public static final int OUT_VOICE_MESSAGE = 15;
    public static final int SERVICE_NEW_CONTACT = 16;
    public static final int IN_STICKER = 17;
    public static final int OUT_STICKER = 18;
    public static final int ROOM_USER_ACTION = 19;
    public static final int AUTO_REPLY_MESSAGE = 20;
    public static final int CHAT_UNREAD_COUNT_MESSAGE = 21;
    public static final int NOTIFICATION = 22;
    public static final int IN_CONTACT = 23;
    public static final int OUT_CONTACT = 24;

    public enum Direction {
        Incoming,
        Outgoing
    }

    private String peerId;

    private String packetId;

    private Date date;

    private Date previousDate;

    private String sender;

    private String receiver;

    private Direction direction;

    private int type;

    /**
     * Starts at 0, the one old value for which isStateChangeValid also accepts -99.
     */
    private int state = 0;

    private int displayed = 0;

    /**
     * Both texts default to empty strings rather than null, so a message that never had text set
     * still parcels an empty string.
     */
    private String originalText = "";

    private String translatedText = "";

    private boolean notifIsOriginalShown = false;

    private boolean isActionMode = false;

    private boolean isSelected = false;

    private int textSize = -1;

    private boolean isTranslationEnabled = false;

    private boolean newMessage = false;

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDisplayed() {
        return displayed;
    }

    public void setDisplayed(int displayed) {
        this.displayed = displayed;
    }

    public String getOriginalText() {
        return originalText;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public void setTranslatedText(String translatedText) {
        this.translatedText = translatedText;
    }

    public boolean isActionMode() {
        return isActionMode;
    }

    public void setActionMode(boolean actionMode) {
        isActionMode = actionMode;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
    public Date getPreviousDate() {
        return previousDate;
    }

    public void setPreviousDate(Date previousDate) {
        this.previousDate = previousDate;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public boolean isTranslationEnabled() {
        return isTranslationEnabled;
    }

    public boolean isNotifIsOriginalShown() {
        return notifIsOriginalShown;
    }

    public void setNotifIsOriginalShown(boolean notifIsOriginalShown) {
        this.notifIsOriginalShown = notifIsOriginalShown;
    }

    public void setTranslationEnabled(boolean translationEnabled) {
        isTranslationEnabled = translationEnabled;
    }

    public boolean isNewMessage() {
        return newMessage;
    }

    public void setNewMessage(boolean newMessage) {
        this.newMessage = newMessage;
    }


    /**
     * Reads ten fields in exactly the order writeToParcel writes them, and reordering either side
     * shifts every later value. previousDate, displayed, the notification, action-mode and
     * selection flags, textSize, the translation flag and newMessage are not parceled, so a
     * rebuilt message keeps their initial defaults.
     */
    public void readFromParcel(Parcel in) {
        this.packetId = in.readString();
        this.originalText = in.readString();
        this.translatedText = in.readString();
        // Always non-null after reading, because writeToParcel writes a long even when date is
        // null.
        this.date = new Date(in.readLong());
        this.sender = in.readString();
        this.receiver = in.readString();
        // valueOf needs the exact name Incoming or Outgoing. The writer substitutes Incoming for a
        // null direction, so a null direction comes back as Incoming.
        this.direction = Direction.valueOf(in.readString());
        this.type = in.readInt();
        this.peerId = in.readString();
        this.state = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packetId);
        dest.writeString(this.originalText);
        dest.writeString(this.translatedText);
        // A null date is written as the time of writing, so the rebuilt message carries that
        // moment instead of null.
        if (this.date != null) {
            dest.writeLong(this.date.getTime());
        } else {
            dest.writeLong(System.currentTimeMillis());
        }
        dest.writeString(this.sender);
        dest.writeString(this.receiver);
        if (this.direction != null) {
            dest.writeString(this.direction.name());
        } else {
            dest.writeString(Direction.Incoming.name());
        }
        dest.writeInt(this.type);
        dest.writeString(this.peerId);
        dest.writeInt(this.state);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Each constant carries one of the int codes above, so getValue never returns an OUT_ code.
     * For example, Text gives 1 and Contact gives 23.
     */
    public enum MessageType {
        Text(IN_TEXT),
        File(IN_FILE),
        Call(IN_CALL),
        Image(IN_IMAGE),
        Typing(TYPING),
        Location(IN_LOCATION),
        ServiceNewContact(SERVICE_NEW_CONTACT),
        Sticker(IN_STICKER),
        UserAction(ROOM_USER_ACTION),
        MSG_UNREAD_COUNT(CHAT_UNREAD_COUNT_MESSAGE),
        AutoReplyMessage(AUTO_REPLY_MESSAGE),
        ServiceNotification(NOTIFICATION),
        Contact(IN_CONTACT);

        private int value;

        MessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Accepts a strictly larger newState, or the single move from 0 to -99. For example, 0 to -99
     * and 2 to 3 pass, while 3 to 3, 3 to 2 and 1 to -99 fail.
     */
    public static boolean isStateChangeValid(int oldState, int newState) {
        return (oldState == 0 && newState == -99) || newState > oldState;
    }
}
