/*
 * Immutable request holding a file path, a receiver and an int type code, all fixed in the
 * constructor.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class SendFileRequest {
    private final String filePath;
    private final String receiver;
    /**
     * Plain int, stored without any range check.
     */
    private final int type;

    public SendFileRequest(String filePath, String receiver, int type) {
        this.filePath = filePath;
        this.receiver = receiver;
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getReceiver() {
        return receiver;
    }

    public int getType() {
        return type;
    }
}
