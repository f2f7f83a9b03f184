/*
 * Holds a single speaker flag set once in the constructor and exposed only through a getter.
 */
package com.jalranex.droidtranslator.model.events.videocall;

//Событие отвечает за включение/отключение спикера
public class SwitchSpeakerResult {
    private boolean speakerEnabled;

    public SwitchSpeakerResult(boolean speakerEnabled) {
        this.speakerEnabled = speakerEnabled;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }
}
