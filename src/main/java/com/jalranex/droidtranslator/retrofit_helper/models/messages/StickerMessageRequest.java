/*
 * Sticker message payload. AbstractMessageRequest supplies the recipient and chat ids, and this
 * class adds box name, author, sticker id, price and free, each written under the key set by
 * SerializedName.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.messages;

import com.google.gson.annotations.SerializedName;

public class StickerMessageRequest extends AbstractMessageRequest {

    @SerializedName("box_name")
    private String boxName;

    @SerializedName("author")
    private String author;

    @SerializedName("sticker_id")
    private int stickerId;

    @SerializedName("price")
    private int price;

    /**
     * free is an int, so it serializes as a JSON number.
     */
    @SerializedName("free")
    private int free;

    public StickerMessageRequest(String recipientId, String chatId, String boxName, String author, int stickerId, int price, int free) {
        super(recipientId, chatId);
        this.boxName = boxName;
        // A null author is replaced with examplestudio, so a freshly built request always has an
        // author. setAuthor has no such default and stores whatever it is given.
        this.author = author == null ? "examplestudio" : author;
        this.stickerId = stickerId;
        this.price = price;
        this.free = free;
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

    public int getStickerId() {
        return stickerId;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getFree() {
        return free;
    }

    public void setFree(int free) {
        this.free = free;
    }

}
