/*
 * Immutable request describing a sticker by author, box name and id, with a free flag and a price,
 * plus the receiver and an int type; all seven values are set once in the constructor.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class SendStickerRequest {

    private final String author;
    private final String boxName;
    private final int id;
    private final boolean isFree;
    private final int price;
    private final String receiver;
    private final int type;

    /**
     * No link between isFree and price is enforced, so a free sticker may still carry a nonzero
     * price.
     */
    public SendStickerRequest(String author, String boxName, int id, boolean isFree, int price, String receiver, int type) {
        this.author = author;
        this.boxName = boxName;
        this.id = id;
        this.isFree = isFree;
        this.price = price;
        this.receiver = receiver;
        this.type = type;
    }

    public String getAuthor() {
        return author;
    }

    public String getBoxName() {
        return boxName;
    }

    public int getId() {
        return id;
    }

    public boolean isFree() {
        return isFree;
    }

    public int getPrice() {
        return price;
    }

    public String getReceiver() {
        return receiver;
    }

    public int getType() {
        return type;
    }
}
