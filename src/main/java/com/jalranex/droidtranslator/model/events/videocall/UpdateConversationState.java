/*
 * Snapshot of conversation flags (audio offer, speaker, camera paused, ready, camera enabled,
 * microphone) plus an EGL context, all passed in one constructor call and read back through
 * getters.
 */
package com.jalranex.droidtranslator.model.events.videocall;

import org.webrtc.EglBase;

public class UpdateConversationState {
    /**
     * The fields are package-private and non-final, so code in this package can change them after
     * construction even though there are no setters.
     */
    boolean isOfferAudio;
    boolean isSpeakEnabled;
    boolean isCameraPaused;
    boolean isReady;
    boolean isCameraEnabled;
    boolean isMicEnabled;
    EglBase.Context mEglContext;

    /**
     * Six boolean parameters in a row mean that any two swapped flags still compile; follow this
     * order exactly when constructing.
     */
    public UpdateConversationState(boolean isOfferAudio, boolean isSpeakEnabled, boolean isCameraPaused, boolean isReady
            , boolean isCameraEnabled, boolean isMicEnabled, EglBase.Context eglContext) {
        this.isOfferAudio = isOfferAudio;
        this.isSpeakEnabled = isSpeakEnabled;
        this.isCameraPaused = isCameraPaused;
        this.isReady = isReady;
        this.isCameraEnabled = isCameraEnabled;
        this.isMicEnabled = isMicEnabled;
        this.mEglContext = eglContext;
    }

    public boolean isOfferAudio() {
        return isOfferAudio;
    }

    public boolean isSpeakEnabled() {
        return isSpeakEnabled;
    }

    public boolean isCameraPaused() {
        return isCameraPaused;
    }

    public boolean isReady() {
        return isReady;
    }

    public boolean isCameraEnabled() {
        return isCameraEnabled;
    }

    public boolean isMicEnabled() {
        return isMicEnabled;
    }

    public EglBase.Context getmEglContext() {
        return mEglContext;
    }
}
