/*
 * Describes one sticker by box name, id, author, price and free and downloaded flags, and turns it
 * into a resource name sized for the width it is shown at. The two factories copy fields from a
 * StickerMessage; getUri joins box name, id and the size suffix that StickerSizeResolver picks
 * from viewWidth.
 */
package com.jalranex.droidtranslator.model;

import android.text.TextUtils;

import com.jalranex.droidtranslator.util.StickerSizeResolver;

import java.util.Locale;

public class StickerModel {
    private int id;
    private String author;
    private boolean free = true;
    private boolean downloaded = true;
    private int price = 0;
    private String boxName = "drotr_man";
    /**
     * Stays 0 until setViewWidth is called, and getUri sizes the sticker from whatever value is
     * here at call time.
     */
    private int viewWidth = 0;

    private StickerSize getSize() {
        return StickerSizeResolver.stickerSizeFor(viewWidth);
    }

    /**
     * Example: boxName "drotr_man", id 7 and a MEDIUM size give "drotr_man_7_320". %d is formatted
     * with ASCII digits.
     */
    public String getUri() {
        return String.format(Locale.US, "%s_%d_%s", boxName, id, getSize().toString());
    }

    /**
     * Unlike fromMessageModel, replaces a null or empty author with "drotr"; both factories leave
     * downloaded true and viewWidth 0, and overwrite the default box name with the message's
     * value.
     */
    public static StickerModel fromChatInfo(StickerMessage stickerMessage) {
        StickerModel stickerModel = new StickerModel();
        stickerModel.author = stickerMessage.getAuthor();
        if (TextUtils.isEmpty(stickerModel.author)) {
            stickerModel.author = "drotr";
        }
        stickerModel.boxName = stickerMessage.getBoxName();
        stickerModel.free = stickerMessage.isFree();
        stickerModel.id = stickerMessage.getStickerId();
        stickerModel.price = stickerMessage.getPrice();

        return stickerModel;
    }

    /**
     * Copies the author as given, so a null or empty author stays that way.
     */
    public static StickerModel fromMessageModel(StickerMessage stickerMessage) {
        StickerModel stickerModel = new StickerModel();
        stickerModel.author = stickerMessage.getAuthor();
        stickerModel.boxName = stickerMessage.getBoxName();
        stickerModel.free = stickerMessage.isFree();
        stickerModel.id = stickerMessage.getStickerId();
        stickerModel.price = stickerMessage.getPrice();

        return stickerModel;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getBoxName() {
        return boxName;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    /**
     * Each constant's suffix is a fixed numeric string that toString returns, which is how getUri
     * ends its name.
     */
    public enum StickerSize {
        SMALL("160"),
        MEDIUM("320"),
        HIGH("640"),
        LARGE("960");

        private final String suffix;

        StickerSize(String s) {
            this.suffix = s;
        }

        /**
         * Compares against the suffix, not the constant name: MEDIUM.equalsName("320") is true,
         * MEDIUM.equalsName("MEDIUM") is false.
         */
        public boolean equalsName(String otherName){
            return suffix.equals(otherName);
        }

        @Override
        public String toString() {
            return suffix;
        }
    }
}
