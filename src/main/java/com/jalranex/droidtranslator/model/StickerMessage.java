/*
 * Carries a sticker as a chat message that can pass through a Parcel. On top of the superclass's
 * fields it holds the sticker's numeric id, box name, author, price and free flag. writeToParcel
 * and the private parcel constructor must keep the same field order and types, because the Parcel
 * is read back by position alone.
 */
package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sticker sent in a chat, named by its box and its id within the box.
 */
public class StickerMessage extends AbstractMessage implements Parcelable {

    private int stickerId;
    /**
     * The empty-string defaults keep a new sticker's text fields non-null until a setter replaces
     * them. A null passed to a setter is written as null and also read back as null.
     */
    private String boxName = "";
    private String author = "";
    private int price = 0;
    /**
     * A new sticker starts free with price 0. Nothing here keeps price and free in step, so each
     * must be set on its own.
     */
    private boolean free = true;

    public static final Parcelable.Creator<StickerMessage> CREATOR = new Parcelable.Creator<StickerMessage>() {
        public StickerMessage createFromParcel(Parcel source) {
            return new StickerMessage(source);
        }

        public StickerMessage[] newArray(int size) {
            return new StickerMessage[size];
        }
    };

    public StickerMessage() {}

    /**
     * Reads in writeToParcel's order: superclass fields, then id, box, author, price and the free
     * flag.
     */
    private StickerMessage(Parcel source) {
        super.readFromParcel(source);
        this.stickerId = source.readInt();
        this.boxName = source.readString();
        this.author = source.readString();
        this.price = source.readInt();
        // Any nonzero byte reads back as true; writeToParcel only writes 1 for true and 0 for
        // false.
        this.free = source.readByte() != 0;
    }

    public int getStickerId() {
        return stickerId;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public String getBoxName() {
        return boxName;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(stickerId);
        dest.writeString(boxName);
        dest.writeString(author);
        dest.writeInt(price);
        dest.writeByte((byte) (free ? 1 : 0));
    }
}
