/*
 * Keeps the mutable flags and peers of one call; restore rebuilds them from an Android Bundle and
 * save writes them back under matching keys. Only part of the state makes that round trip:
 * localUser, notifications, recording, remote video, reconnecting, ended, answered, screen sharing
 * and start time are not written. After restore these hold their field defaults, so localUser must
 * be set again with setLocalUser before sharesLanguage or getLocalLanguage. Video offered is not
 * saved on its own but is rebuilt from the camera flag. The state direction must be set before
 * save or the state checks, since both call methods on it.
 */
package com.jalranex.droidtranslator.presentation.mvp.callstate;

import android.os.Bundle;

import com.jalranex.droidtranslator.enums.MessageDirection;
import com.jalranex.droidtranslator.model.User;

/**
 * Holds per-call flags and peers, which are saved to and restored from a Bundle under
 * com.jalranex.droidtranslator.* keys.
 */
public class CallState {
    /**
     * Null until setState or restore runs; save, isIncoming, isOutgoing and isInProcess all call
     * methods on it.
     */
    private MessageDirection state;
    private String login = null;
    private User contact;
    private User localUser;
    private String direction = null;
    private String peerId = null;
    private boolean isHold = false;
    private boolean notificationsEnabled = true;
    /**
     * Saved under its own key, separately from mSpeakerEnabled; this class never derives either
     * flag from the other.
     */
    private boolean isSpeakerDISABLED = false;
    /**
     * Starts true; toggleRecording flips it, and it is not written to the Bundle.
     */
    private boolean isRecording = true;
    private boolean mIsMicEnabled = true;
    private boolean mIsRemoteVideoEnabled = true;
    private boolean mIsCameraEnabled = true;
    private boolean mIsVideoOffered = true;
    /**
     * Backing field for isCameraPaused and setCameraPaused, saved under the cameraPaused key.
     */
    private boolean mIsPausedHolder = false;
    private boolean mSpeakerEnabled = true;
    private boolean mOfferAudio = true;
    private boolean mReconnecting = false;
    private boolean mEnded = false;
    private boolean mHasAnswered = false;
    /**
     * Wall-clock milliseconds set by markStartTime; it stays 0 until then and is not saved.
     */
    private long startTime = 0;
    private boolean mScreenSharing = false;
    private boolean mSynthesizerPaused = false;
    /**
     * Null until restore; save writes voice-webrtc in its place when it is null.
     */
    private String type = null;


    /**
     * Each getBoolean default decides a value missing from the Bundle: hold false, mic true,
     * speaker enabled false (the field itself starts true), speaker disabled false, synthesizer
     * and camera paused false, offer audio true. A missing state key reads as int 0 and is passed
     * to fromCode.
     */
    public static CallState restore(Bundle b){
        CallState state = new CallState();
        state.isHold = b.getBoolean("com.jalranex.droidtranslator.hold", false);
        state.state = MessageDirection.fromCode(b.getInt("com.jalranex.droidtranslator.state"));
        state.login = b.getString("com.jalranex.droidtranslator.login");
        state.contact = b.getParcelable("com.jalranex.droidtranslator.contact");
        state.direction = b.getString("com.jalranex.droidtranslator.direction");
        state.peerId = b.getString("com.jalranex.droidtranslator.peerId");
        state.type = b.getString("com.jalranex.droidtranslator.type");
        state.isSpeakerDISABLED = b.getBoolean("com.jalranex.droidtranslator.speakerDISABLED");
        state.mIsMicEnabled = b.getBoolean("com.jalranex.droidtranslator.micEnabled", true);
        state.mSynthesizerPaused = b.getBoolean("com.jalranex.droidtranslator.synthesizerPaused", state.mSynthesizerPaused);
        if(b.containsKey("com.jalranex.droidtranslator.cameraEnabled")){
            // A saved camera flag sets camera enabled and video offered to the same value, so a
            // Bundle written by save, which always stores this key, takes this branch.
            state.mIsVideoOffered = state.mIsCameraEnabled = b.getBoolean("com.jalranex.droidtranslator.cameraEnabled", false);
        } else if(state.type.equals("video-webrtc")) {
            state.mIsCameraEnabled = true;
            state.mIsVideoOffered = true;
        }else{
            state.mIsCameraEnabled = false;
            state.mIsVideoOffered = false;
        }
        state.mSpeakerEnabled = b.getBoolean("com.jalranex.droidtranslator.speakerEnabled", false);
        state.mIsPausedHolder = b.getBoolean("com.jalranex.droidtranslator.cameraPaused", state.mIsPausedHolder);
        state.mOfferAudio = b.getBoolean("com.jalranex.droidtranslator.offerAudio", state.mOfferAudio);

        return state;
    }

    public void save(Bundle bundle){
        bundle.putBoolean("com.jalranex.droidtranslator.hold", isHold);
        bundle.putString("com.jalranex.droidtranslator.login", login);
        bundle.putParcelable("com.jalranex.droidtranslator.contact", contact);
        bundle.putString("com.jalranex.droidtranslator.direction", direction);
        bundle.putString("com.jalranex.droidtranslator.peerId", peerId);
        bundle.putInt("com.jalranex.droidtranslator.state", state.getCode());
        // A null type is stored as voice-webrtc, so a Bundle written here always carries a type
        // string.
        bundle.putString("com.jalranex.droidtranslator.type", type == null ? "voice-webrtc" : type);
        bundle.putBoolean("com.jalranex.droidtranslator.micEnabled", mIsMicEnabled);
        bundle.putBoolean("com.jalranex.droidtranslator.synthesizerPaused", mSynthesizerPaused);
        // Written unconditionally, which makes restore derive video offered from this value rather
        // than from type.
        bundle.putBoolean("com.jalranex.droidtranslator.cameraEnabled", mIsCameraEnabled);
        bundle.putBoolean("com.jalranex.droidtranslator.cameraPaused", mIsPausedHolder);
        bundle.putBoolean("com.jalranex.droidtranslator.offerAudio", mOfferAudio);
        bundle.putBoolean("com.jalranex.droidtranslator.speakerDISABLED", isSpeakerDISABLED);
        bundle.putBoolean("com.jalranex.droidtranslator.speakerEnabled", mSpeakerEnabled);
    }

    public boolean isHold() {
        return isHold;
    }

    public void setHold(boolean hold) {
        isHold = hold;
    }


    public void setState(MessageDirection state) {
        this.state = state;
    }


    /**
     * True when id equals the login or the contact's user id. Login must be non-null, and contact
     * must be non-null unless the login already matched, because equals and getUserId are called
     * on them.
     */
    public boolean matchesUser(String id){
        return login.equals(id) || contact.getUserId().equals(id);
    }

    public void setLocalUser(User localUser) {
        this.localUser = localUser;
    }

    public boolean isInProcess(){
        return state.equals(MessageDirection.InProcess);
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        mIsCameraEnabled = cameraEnabled;
    }

    public boolean isOutgoing(){
        return state.equals(MessageDirection.Outgoing);
    }

    public void setRemoteVideoEnabled(boolean remoteVideoEnabled) {
        mIsRemoteVideoEnabled = remoteVideoEnabled;
    }

    public boolean isIncoming(){
        return state.equals(MessageDirection.Incoming);
    }

    public void setVideoOffered(boolean videoRequired) {
        mIsVideoOffered = videoRequired;
    }

    public User getContact() {
        return contact;
    }

    public void setSpeakerEnabled(boolean boolExtra) {
        mSpeakerEnabled = boolExtra;
    }

    public String getLogin() {
        return login;
    }

    public void setReconnecting(boolean reconnecting) {
        mReconnecting = reconnecting;
    }

    /**
     * Falls back to en when there is no contact, while the user id and name getters fall back to
     * an empty string.
     */
    public String getContactCountry() {
        return contact != null ? contact.getCountry() : "en";
    }

    public void setEnded(boolean enable) {
        mEnded = enable;
    }

    public String getContactUserId() {
        return contact != null ? contact.getUserId() : "";
    }

    public void setAnswered(boolean b) {
        mHasAnswered = b;
    }

    public boolean isVideoOffered() {
        return mIsVideoOffered;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public String getDirection() {
        return direction;
    }

    public void setScreenSharing(boolean screenSharing){
        mScreenSharing = screenSharing;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setSynthesizerPaused(boolean boolExtra) {
        mSynthesizerPaused = boolExtra;
    }

    public boolean isSpeakerEnabled() {
        return mSpeakerEnabled;
    }

    public void setMicEnabled(boolean enable) {
        this.mIsMicEnabled = enable;
    }

    public boolean isRemoteVideoEnabled() {
        return mIsRemoteVideoEnabled;
    }

    public void setOfferAudio(boolean boolExtra) {
        mOfferAudio = boolExtra;
    }

    public String getType() {
        return type;
    }

    public void setCameraPaused(boolean boolExtra) {
        mIsPausedHolder = boolExtra;
    }

    public boolean isSpeakerDisabled() {
        return isSpeakerDISABLED;
    }

    public boolean isMicEnabled() {
        return mIsMicEnabled;
    }

    public boolean isSynthesizerPaused() {
        return mSynthesizerPaused;
    }

    public String getContactName() {
        return contact != null ? contact.getName() : "";
    }

    public boolean isCameraEnabled() {
        return mIsCameraEnabled;
    }

    public boolean isReconnecting() {
        return mReconnecting;
    }

    /**
     * True only while reconnecting, not ended and with the mic enabled; for example, a
     * reconnecting call with the mic muted returns false.
     */
    public boolean canResume(){
        return isReconnecting() && !isEnded() && isMicEnabled();
    }

    public boolean isEnded() {
        return mEnded;
    }

    public boolean isAnswered() {
        return mHasAnswered;
    }

    public MessageDirection getState() {
        return state;
    }

    public boolean isMicMuted() {
        return !isMicEnabled();
    }

    /**
     * Tests three things: the same primary language, either side's additional list containing the
     * other's primary, or any shared additional language. Returns false without a contact, and
     * localUser must be set. Example: local de with additional en and contact fr with additional
     * en fail the first checks, then the loop returns true on en.
     */
    public boolean sharesLanguage(){
        if (this.contact != null) {

            if(localUser.getLanguage().equals(contact.getLanguage())
                        || localUser.getAdditionalLanguages().contains(contact.getLanguage())
                        || contact.getAdditionalLanguages().contains(localUser.getLanguage())
            ) return true;


            // Looks for overlap between the two additional-language lists, the one case the
            // condition above does not cover.
            for(String lang : contact.getAdditionalLanguages()){
                if(localUser.getAdditionalLanguages().contains(lang)) return true;
            }
        }
        return false;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isOfferAudio() {
        return mOfferAudio;
    }

    public boolean isCameraPaused() {
        return mIsPausedHolder;
    }

    public boolean isScreenSharing() {
        return mScreenSharing;
    }

    public String getLocalLanguage() {
        return localUser.getLanguage();
    }

    public void toggleRecording() {
        this.isRecording = !isRecording;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean b) {
        this.isRecording = b;
    }

    /**
     * Uses System.currentTimeMillis, so the value is wall-clock time and shifts if the device
     * clock changes.
     */
    public void markStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }
}
