/*
 * Wraps one camera flag. The field is package-private, so code in this package can change it
 * without a setter.
 */
package com.jalranex.droidtranslator.model.events.videocall;

//включение/отключение видео
public class SwitchVideo {
    boolean cameraEnabled;

    public SwitchVideo(boolean cameraEnabled) {
        this.cameraEnabled = cameraEnabled;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }
}
