/*
 * Carries a packet id, a peer id, translated and original text and an optional error resource id
 * for one message; the fields are not final but have no setters.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class UpdateMessageTranslatingText {

    private String packetId;
    private String peerId;
    private String translatedText;
    private String originalText;
    /**
     * Boxed Integer, so it can be null; getErrorTextResId returns it unchanged, and callers must
     * check for null before unboxing.
     */
    private Integer errorTextResId;

    public UpdateMessageTranslatingText(String packetId,
                                        String peerId,
                                        String translatedText,
                                        String originalText,
                                        Integer errorTextResId) {
        this.packetId = packetId;
        this.peerId = peerId;
        this.translatedText = translatedText;
        this.originalText = originalText;
        this.errorTextResId = errorTextResId;
    }

    public String getPacketId() {
        return packetId;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public String getOriginalText() {
        return originalText;
    }

    public Integer getErrorTextResId() {
        return errorTextResId;
    }
}
