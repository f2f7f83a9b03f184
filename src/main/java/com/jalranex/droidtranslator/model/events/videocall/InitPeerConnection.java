/*
 * Collects the values for initializing a connection in one object: an EGL context, three
 * SurfaceViewRenderer references, the login, contact, room, type and direction strings, and the
 * camera-enabled, camera-paused, audio-offer and speaker flags. Every value is set once in the
 * constructor and read back through getters, since there are no setters. No argument is checked,
 * so null renderers, a null context or null strings reach readers unchanged.
 */
package com.jalranex.droidtranslator.model.events.videocall;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

public class InitPeerConnection {
    /*
    содержит событие инициализации канала связи
     */
    private boolean isCameraEnabled;
    private SurfaceViewRenderer savedInstance;
    /**
     * Stored as the same reference that was passed in; neither the renderers nor the context are
     * copied.
     */
    private EglBase.Context eglContext;
    private SurfaceViewRenderer remoteRenderer;
    private SurfaceViewRenderer localRenderer;
    private String login;
    private String contactLogin;
    private String room;
    /**
     * The type and direction fields are free-form strings, and no set of allowed values is
     * enforced here.
     */
    private String type;
    private String direction;
    private boolean isOfferAudio;
    private boolean isCameraPaused;
    private boolean isSpeakerEnabled;
    /**
     * Three SurfaceViewRenderer, five String and four boolean parameters sit side by side, so
     * swapping two of the same type still compiles; callers must follow this exact order.
     */
    public InitPeerConnection(
            boolean isCameraEnabled
            ,
            SurfaceViewRenderer savedInstance,
            EglBase.Context eglContext,
            SurfaceViewRenderer remoteRenderer,
            SurfaceViewRenderer localRenderer,
            String login,
            String contactLogin,
            String room,
            String type,
            String direction,
            boolean isOfferAudio,
            boolean isCameraPaused,
            boolean isSpeakerEnabled) {
        this.isCameraEnabled = isCameraEnabled;
        this.savedInstance = savedInstance;
        this.eglContext = eglContext;
        this.remoteRenderer = remoteRenderer;
        this.localRenderer = localRenderer;
        this.login = login;
        this.contactLogin = contactLogin;
        this.room = room;
        this.type = type;
        this.direction = direction;
        this.isOfferAudio = isOfferAudio;
        this.isCameraPaused = isCameraPaused;
        this.isSpeakerEnabled = isSpeakerEnabled;
    }
    public boolean isCameraEnabled() {
        return isCameraEnabled;
    }

    public SurfaceViewRenderer getSavedInstance() {
        return savedInstance;
    }

    public EglBase.Context getEglContext() {
        return eglContext;
    }

    public SurfaceViewRenderer getRemoteRenderer() {
        return remoteRenderer;
    }

    public SurfaceViewRenderer getLocalRenderer() {
        return localRenderer;
    }

    public String getLogin() {
        return login;
    }

    public String getContactLogin() {
        return contactLogin;
    }

    public String getRoom() {
        return room;
    }

    public String getType() {
        return type;
    }

    public String getDirection() {
        return direction;
    }

    public boolean isOfferAudio() {
        return isOfferAudio;
    }

    public boolean isCameraPaused() {
        return isCameraPaused;
    }

    public boolean isSpeakerEnabled() {
        return isSpeakerEnabled;
    }
}
