/*
 * Immutable record of a peer id, a packet id, a file path and a file size, all set once in the
 * constructor.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class DownloadFileInfo {
    private final String peerId;
    private final String packetId;
    private final String filePath;
    /**
     * The size is a long, so values beyond the int range fit; no unit or sign check is made.
     */
    private final long fileSize;

    public DownloadFileInfo(String peerId, String packetId, String filePath, long fileSize) {
        this.peerId = peerId;
        this.packetId = packetId;
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getPacketId() {
        return packetId;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }
}
