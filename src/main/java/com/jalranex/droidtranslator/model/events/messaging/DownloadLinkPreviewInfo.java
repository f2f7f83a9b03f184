/*
 * Immutable holder of a packet id, a link and an optional auto-reply end time, all set once in the
 * constructor.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class DownloadLinkPreviewInfo {

    private final String packetId;
    private final String link;
    /**
     * Boxed Long, so it may be null; callers must check before unboxing.
     */
    private final Long autoreplyEndTime;

    public DownloadLinkPreviewInfo(String packetId, String link, Long autoreplyEndTime) {
        this.packetId = packetId;
        this.link = link;
        this.autoreplyEndTime = autoreplyEndTime;
    }

    public Long getAutoreplyEndTime() {
        return autoreplyEndTime;
    }

    public String getPacketId() {
        return packetId;
    }

    public String getLink() {
        return link;
    }
}
