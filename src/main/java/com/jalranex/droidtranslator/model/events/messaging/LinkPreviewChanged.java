/*
 * Immutable holder of a packet id plus four link preview strings (URL, description, image URL and
 * host), all set once in the constructor.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class LinkPreviewChanged {

    private final String packetId;
    private final String linkUrl;
    private final String linkDescription;
    private final String linkImageUrl;
    private final String linkHost;

    /**
     * Arguments are stored in the given order with no checks, so swapping two String arguments at
     * a call site compiles but mixes up the fields.
     */
    public LinkPreviewChanged(String packetId, String linkUrl, String linkDescription, String linkImageUrl, String linkHost) {
        this.packetId = packetId;
        this.linkUrl = linkUrl;
        this.linkDescription = linkDescription;
        this.linkImageUrl = linkImageUrl;
        this.linkHost = linkHost;
    }

    public String getPacketId() {
        return packetId;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public String getLinkImageUrl() {
        return linkImageUrl;
    }

    public String getLinkHost() {
        return linkHost;
    }
}
