/*
 * Presents one call screen: attachSession stores a CallState, then user actions and EventBus
 * events are turned into EventBus requests (create, reject, destroy or leave a chat, switch video,
 * microphone, speaker, hold, translation) and into updates on three views, the DialogView
 * activity, the FlagView callScreen and the ChatView callEngine. The CallState in session is the
 * state every method reads and changes, and almost no method checks it for null, so it must be
 * attached before any action or event arrives. The callScreen, chatListener and callDispatcher are
 * supplied later through setters. onStart registers with EventBus and onActivityDestroy
 * unregisters. Static flags on CallsManager (hold, holdByPeer, isReadyToSpeak) are combined with
 * session state to decide which controls are shown.
 */
package com.jalranex.droidtranslator.presentation.mvp.call.presenter;

import android.os.Bundle;
import android.util.Log;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.callbacks.ChatView;
import com.jalranex.droidtranslator.callbacks.TextCallback;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.enums.MessageDirection;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.chat_rooms.ChatCreated;
import com.jalranex.droidtranslator.model.events.chat_rooms.CreateChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.DestroyChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.LeaveChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.RejectChatRequest;
import com.jalranex.droidtranslator.model.events.chat_rooms.UserAcceptedChat;
import com.jalranex.droidtranslator.model.events.chat_rooms.UserRejectedChat;
import com.jalranex.droidtranslator.model.events.contacts.AddUserRequest;
import com.jalranex.droidtranslator.model.events.messaging.MessageStateChanged;
import com.jalranex.droidtranslator.model.events.messaging.NewChatMessage;
import com.jalranex.droidtranslator.model.events.messaging.SendChatMessageRequest;
import com.jalranex.droidtranslator.model.events.messaging.UpdateChatMessagesRequest;
import com.jalranex.droidtranslator.model.events.videocall.AddRenderer;
import com.jalranex.droidtranslator.model.events.videocall.CallCreated;
import com.jalranex.droidtranslator.model.events.videocall.DisableSynthesizerEvent;
import com.jalranex.droidtranslator.model.events.videocall.HoldCallExternalEvent;
import com.jalranex.droidtranslator.model.events.videocall.HoldCallInternalEvent;
import com.jalranex.droidtranslator.model.events.videocall.IceConnectionClosed;
import com.jalranex.droidtranslator.model.events.videocall.IceConnectionOpen;
import com.jalranex.droidtranslator.model.events.videocall.InitPeerConnection;
import com.jalranex.droidtranslator.model.events.videocall.SwitchCallTranslation;
import com.jalranex.droidtranslator.model.events.videocall.SwitchCamera;
import com.jalranex.droidtranslator.model.events.videocall.SwitchMicroEvent;
import com.jalranex.droidtranslator.model.events.videocall.SwitchSpeaker;
import com.jalranex.droidtranslator.model.events.videocall.SwitchSpeakerResult;
import com.jalranex.droidtranslator.model.events.videocall.SwitchVideo;
import com.jalranex.droidtranslator.model.events.videocall.UpdateCallDuration;
import com.jalranex.droidtranslator.model.events.videocall.UpdateConversationState;
import com.jalranex.droidtranslator.model.events.videocall.WaitConnectionEvent;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.presentation.mvp.callstate.CallState;
import com.jalranex.droidtranslator.presentation.mvp.flags.DialogView;
import com.jalranex.droidtranslator.presentation.mvp.flags.FlagView;
import com.jalranex.droidtranslator.presentation.mvp.flags.Lifecycle;
import com.jalranex.droidtranslator.services.SpeechSynthesizerService.InitEvent;
import com.jalranex.droidtranslator.services.SpeechSynthesizerService.SpeechDoneEvent;
import com.jalranex.droidtranslator.services.SpeechSynthesizerService.SpeechStartEvent;
import com.jalranex.droidtranslator.util.DateUtils;
import com.jalranex.droidtranslator.util.NotificationHelper_;
import com.jalranex.droidtranslator.xmpp.CallsManager;
import com.jalranex.droidtranslator.xmpp.CallsManager_;
import com.jalranex.droidtranslator.xmpp.ConnectionManager_;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.voiceengine.WebRtcAudioRecord;

/**
 * Implements TextCallback so typed chat text reaches onText, and CallMenuPresenter so the in-call
 * menu toggles (hold, speaker, microphone, video, translation) land here.
 */
public class CallPresenter extends BasePresenter2 implements TextCallback, CallMenuPresenter {

    /**
     * Stays null until attachSession; the constructor, setters and onStart are the only members
     * that run safely before then.
     */
    private CallState session = null;

    private DialogView activity;
    private Lifecycle chatListener;
    /**
     * Used only by onActivityDestroy, so it must be set through setCallDispatcher before the
     * activity can be destroyed with a call still running.
     */
    private NotificationHelper_ callDispatcher;
    /**
     * Set through setCallScreen and dereferenced without checks by most handlers, so it has to be
     * set before call state changes or events are handled.
     */
    private FlagView callScreen;
    private ChatView callEngine;

    public CallPresenter(final DialogView activity, final ChatView callEngine) {
        this.activity = activity;
        this.callEngine = callEngine;

        // The presenter is handed to the chat view at construction, before any session exists.
        this.callEngine.showSuggestions(this);
    }

    public void setCallDispatcher(NotificationHelper_ callDispatcher) {
        this.callDispatcher = callDispatcher;
    }

    private void applyCurrentUser() {
        // Read from the UserRepository singleton, stored in the session and shown in the chat
        // view; session must already be assigned.
        User currentUser = UserRepository.INSTANCE.getCurrentUser();
        session.setLocalUser(currentUser);
        callEngine.showUser(currentUser);
    }


    public void onStart() {
        // Counts down the shared CallsManager latch, when one exists, as the screen starts and
        // before events are received.
        if (CallsManager.latch != null)
            CallsManager.latch.countDown();
        // handleUserRejectedChat is a sticky subscriber, so a rejection posted before this
        // registration is still delivered right after it.
        EventBus.getDefault().register(this);
    }

    private void onStop() {
        EventBus.getDefault().unregister(this);
    }

    public void attachSession(CallState sessionInfo) {
        // Assigned first because applyCurrentUser and every following line read it.
        session = sessionInfo;
        activity.showError(session.getContactUserId());

        applyCurrentUser();
        activity.showUser(session.getContact(), session.getLogin());

        // Outgoing or other non-incoming sessions start with the activity blocked; acceptCall
        // blocks an incoming one later.
        if (!session.isIncoming()) activity.setBlocked(true);
        activity.showPhoto(session.getContactUserId());

        // A contact is only offered to sendAddUserRequest when present; the method checks the
        // login too.
        if (session.getContact() != null) {
            sendAddUserRequest(session.getLogin(), session.getContact());
        }
    }

    private void sendAddUserRequest(final String login, final User contact) {
        if (login != null && contact != null) {
            // add chat user
            if (!contact.isServiceContact() && contact.getState() == 0) {
                String userId = contact.getUserId();
                EventBus.getDefault().post(new AddUserRequest(login, userId));
            }
        }
    }

    /**
     * Writes the session into the given bundle through session.save; it needs an attached session.
     */
    public void restoreState(final Bundle outState) {
        session.save(outState);
    }

    public void refreshCallState() {
        // Buttons reflect readiness and a hold from either side, the hold being the OR of the
        // local and peer flags.
        if (session.isInProcess()) {
            activity.setButtonsState(CallsManager.isReadyToSpeak, CallsManager.hold || CallsManager.holdByPeer);
            activity.refresh();
        }
        // Camera enabled is reset to the remembered video offer, so the activity shows video only
        // if it was offered.
        if (session.isInProcess() || session.isOutgoing()) {
            session.setCameraEnabled(session.isVideoOffered());
            activity.setVisible(session.isCameraEnabled());
        }
    }

    public void onVideoToggle() {
        if (activity != null && session != null) {
            // Only active or outgoing calls react; SwitchVideo(true) is posted regardless of the
            // current camera state.
            if (session.isInProcess() || session.isOutgoing()) {
                activity.showConfirm();
                EventBus.getDefault().post(new SwitchVideo(true));

                // The current camera state is saved as the offer before the camera is turned off.
                // Example: camera on gives videoOffered true, camera false and
                // callScreen.setEmpty(true).
                session.setVideoOffered(session.isCameraEnabled());
                session.setCameraEnabled(false);
                if (activity != null && session != null) {
                    callScreen.setEmpty(session.isVideoOffered());
                }

            }
        }
    }

    /**
     * When remote video is not flagged, the call is handed to callDispatcher.showCallNotification
     * with its current state, including the combined local and peer hold. Every path that ends the call
     * sets that flag to true first, so ending the call here never restarts it. This method also
     * dereferences session and callDispatcher without null checks.
     */
    public void onActivityDestroy() {
        // The static flag is cleared before unregistering from EventBus.
        CallsManager.isCallActivityCreated = false;
        onStop();
        if (!session.isRemoteVideoEnabled()) {
            callDispatcher.showCallNotification(session.getLogin(), session.getContact(), session.getDirection(), session.isVideoOffered(),
                    session.getPeerId(), session.getType(), session.isSpeakerEnabled(), session.isSpeakerDisabled(),
                    session.isMicEnabled(), session.isSynthesizerPaused(), CallsManager.hold || CallsManager.holdByPeer);
        }
    }

    private void sendChatMessageRequest(final String message) {
        // Sent with the session login and contact id; the reply reaches handleNewChatMessage and
        // handleMessageStateChanged.
        EventBus.getDefault().post(new SendChatMessageRequest(session.getLogin(), session.getContactUserId(), message));
    }

    /**
     * Reloads the subtitles; does nothing while no listener is set.
     */
    private void updateChat() {
        if (chatListener != null)
            chatListener.reloadSubtitles();
    }

    /**
     * Starts loading the subtitles; does nothing while no listener is set.
     */
    private void clearChatNotification() {
        if (chatListener != null)
            chatListener.loadSubtitles();
    }

    //-----------------Button Actions----------------------------
    public void rejectIncomingCall2() {
        // Flag set before finish so onActivityDestroy does not show the ongoing-call notification.
        session.setRemoteVideoEnabled(true);
        EventBus.getDefault().post(new RejectChatRequest(session.getLogin(), session.getContactUserId(), session.getPeerId()));
        Log.e("peer_test", "finish from rejectIncomingCall()");
        activity.finish();
    }

    public void acceptCall(boolean isMicEnabled) {

        // The argument is stored as the camera flag, and the visibility of callScreen and the
        // activity below follows it.
        session.setCameraEnabled(isMicEnabled);

        activity.showDialog(session.getContactName(), session.getContactCountry(), session.getLocalLanguage());
        clearChatNotification();
        callEngine.clearInput();
        // Runs the accepted-call setup, which chooses the synthesizer and translation state from
        // whether both users share a language.
        applyCallState(true);

        callScreen.hideLoading();
        callScreen.setEnabled(session.isMicMuted());
        callScreen.setVisible(session.isCameraEnabled());
        activity.setEnabledState(session.isCameraEnabled(), session.sharesLanguage());

        activity.setBlocked(true);
        activity.setVisible(session.isCameraEnabled());
    }

    public void hangUp() {
        // Outgoing calls are destroyed, incoming ones rejected, both closing the screen with the
        // ended flag set to true.
        if (session.isOutgoing()) {
            EventBus.getDefault().post(new DestroyChatRequest(session.getLogin(), session.getContactUserId(), session.getPeerId(), true));
            session.setRemoteVideoEnabled(true);
            activity.finish();
        } else if (session.isIncoming()) {
            EventBus.getDefault().post(new RejectChatRequest(session.getLogin(), session.getContactUserId(), session.getPeerId()));
            session.setRemoteVideoEnabled(true);
            activity.finish();
        } else {
            // Any other state keeps the activity open, sets the flag to false and only shows a
            // spinner, so a destroy at this point would show the call notification.
            session.setRemoteVideoEnabled(false);
            activity.showSpinner();
        }
    }

    @Override
    public void onCallAbort() {
        // Abort is ignored while the session is incoming; otherwise the call is ended through
        // endCall2.
        if (!session.isIncoming()) {
            endCall2();
        }
    }

    @Override
    public void resumeCall() {
        // Each call flips recording; turning it on records the start time that
        // checkSubtitlesTimeout measures against.
        session.toggleRecording();
        if (session.isRecording()) {
            activity.showRetry();
            session.markStartTime();
            activity.showEmptyList();
        } else {
            activity.showDefault();
        }
    }

    public void checkSubtitlesTimeout() {
        // Applies only while recording and before the CallsManager_ singleton reports subtitles
        // shown.
        if (session.isRecording() && !CallsManager_.getInstance_(DROTRApp.getAppContext()).isSubtitlesShowed()) {
            // Example: started at 10000 ms and checked at 13000 ms gives 3000, which is at least
            // 3000, so recording stops and the default view returns.
            if ((System.currentTimeMillis() - session.getStartTime()) >= 3000) {
                session.setRecording(false);
                activity.showDefault();
            }
        }
    }

    @Override
    public void toggleCallTranslation() {
        // The ended flag is inverted, and its negation is what the view and SwitchCallTranslation
        // receive, so they carry the translation-on state.
        session.setEnded(!session.isEnded());
        callScreen.setLoadingState(session.isReconnecting(), !session.isEnded());
        // Removes the WebRTC audio record listeners and hides chat progress only when the session
        // can resume; the same sequence repeats after every microphone or translation change.
        WebRtcAudioRecord.removeAllListeners();
        if (session.canResume()) callEngine.hideProgress();

        EventBus.getDefault().post(new SwitchCallTranslation(!session.isEnded()));
    }

    @Override
    public void toggleHold() {
        // When not logged in, hold is left untouched and only a loading state is shown.
        if (!ConnectionManager_.getInstance_(null).isLoggedIn()) {
            callScreen.showLoading();
            return;
        }

        // The local hold is flipped in the session first and then posted as HoldCallInternalEvent.
        session.setHold(!session.isHold());
        EventBus.getDefault().post(new HoldCallInternalEvent(session.isHold()));
        callScreen.setTyping(session.isHold());

        // Controls are restored only when neither side holds; a hold by the peer keeps the cleared
        // layout even after a local unhold.
        if (!session.isHold() && !CallsManager.holdByPeer) {
            callScreen.setVisible(session.isCameraEnabled());
            callScreen.setErrorState(session.isReconnecting(), !session.isEnded());
            callScreen.setEmptyState(session.isScreenSharing(), !session.isSynthesizerPaused());
            if (session.isScreenSharing() && !session.isSynthesizerPaused())
                callEngine.showError();
            callEngine.hideProgress();
        } else {
            // On hold the loading, error and empty states are all cleared and audio record
            // listeners removed.
            callScreen.setLoadingState(false, false);
            callScreen.clearAll();
            if (session.isScreenSharing() && !session.isSynthesizerPaused())
                callEngine.notifyChanged();

            callScreen.setEmptyState(false, false);

            WebRtcAudioRecord.removeAllListeners();
        }
    }

    @Override
    public void toggleSpeaker() {
        // Only an active call changes the synthesizer pause; other states leave everything as is.
        if (session.isInProcess()) {
            session.setSynthesizerPaused(!session.isSynthesizerPaused());
            if (session.isSynthesizerPaused())
                callEngine.notifyChanged();
            else
                callEngine.showError();

            // The view flag is the inverse of the pause, so it is true while the synthesizer is
            // running.
            callScreen.setError(!session.isSynthesizerPaused());
        }
    }

    @Override
    public void switchSpeaker() {
        // Only posts the request; the resulting speaker state comes back in handleSwitchSpeaker.
        EventBus.getDefault().post(new SwitchSpeaker());
    }

    @Override
    public void toggleMicrophone() {
        // The new state is computed from the same pre-flip value in both lines. Example: mic on
        // posts SwitchMicroEvent(false) and the session becomes off.
        EventBus.getDefault().post(new SwitchMicroEvent(!session.isMicEnabled()));
        session.setMicEnabled(!session.isMicEnabled());

        callEngine.setTyping(session.isMicEnabled());
        WebRtcAudioRecord.removeAllListeners();
        if (session.canResume()) callEngine.hideProgress();

        // The view receives the muted state, not the enabled flag.
        callScreen.setOnline(session.isMicMuted());
    }

    /**
     * These settings make toggleVideo send SwitchVideo(true) and leave the camera off.
     */
    public void stopVideo() {
        session.setCameraEnabled(true);
        session.setVideoOffered(false);
        toggleVideo();
    }

    @Override
    public void toggleVideo() {
        // The current camera state is posted before flipping, then offer and camera both take the
        // new value. Example: camera off posts SwitchVideo(false), both become true, and setEmpty
        // and setFavorite receive true.
        EventBus.getDefault().post(new SwitchVideo(session.isCameraEnabled()));
        boolean enabled = !session.isCameraEnabled();
        session.setVideoOffered(enabled);
        session.setCameraEnabled(enabled);
        callScreen.setEmpty(session.isCameraEnabled());
        activity.setFavorite(session.isCameraEnabled());
    }

    public void onCallStateChanged() {
        // Only Incoming, Outgoing and InProcess are handled; any other state does nothing.
        switch (session.getState()) {
            case Incoming: {
                activity.showContactInfo(session.getContactUserId(), session.getContactName(), session.getContactCountry());
                break;
            }
            case Outgoing: {
                callScreen.hideLoading();
                callScreen.setLoadingState(false, false);
                // Notifications stay off until CallCreated arrives in handleOutgoingCallCreated;
                // handleUpdateState reads this flag before changing callScreen visibility.
                session.setNotificationsEnabled(false);
                callScreen.clearAll();

                // A ChatCreated reply carrying an error is handled in handleChatCreated, which
                // destroys the chat and closes the screen.
                EventBus.getDefault().post(new CreateChatRequest(session.getLogin(), session.getContactUserId(), session.getPeerId(), session.getType()));
                activity.showStatus(session.getContactName(), session.getContactCountry(), session.isCameraEnabled());
                activity.setRefreshing(true);
                break;
            }
            case InProcess: {
                activity.setButtonsState(CallsManager.isReadyToSpeak, CallsManager.hold || CallsManager.holdByPeer);
                activity.dismiss();
                activity.showDialog(session.getContactName(), session.getContactCountry(), session.getLocalLanguage());

                clearChatNotification();
                callEngine.scrollToBottom();
                callEngine.clearInput();


                callScreen.setVisible(session.isCameraEnabled());

                callScreen.hideLoading();
                callScreen.setEnabled(session.isMicMuted());

                // InProcess uses the non-accepted setup, which derives flags from the shared
                // language without touching the synthesizer.
                applyCallState(false);
                break;
            }
        }

    }


    /**
     * Shared by acceptCall and handleUserAcceptedChat (true) and the InProcess transition (false);
     * it reads the speaker state from the CallsManager_ singleton and resets the start time before
     * picking the translation mode.
     */
    private void applyCallState(boolean isCallAccepted) {
        session.setSpeakerEnabled(CallsManager_.getInstance_(DROTRApp.getAppContext()).isSpeakerEnabled());
        callScreen.setSelected(session.isSpeakerEnabled());

        callScreen.showContent();

        session.markStartTime();
        activity.showEmptyList();

        if (isCallAccepted) {
            // With a shared language, translation flags are cleared, the synthesizer paused and
            // DisableSynthesizerEvent posted.
            if (session.sharesLanguage()) {
                session.setReconnecting(false);
                session.setScreenSharing(false);
                session.setSynthesizerPaused(true);

                activity.setRefreshing(true);
                EventBus.getDefault().post(new DisableSynthesizerEvent());

            } else {
                session.setReconnecting(true);
                // The ended flag is the inverse of favorite status, so the translation state
                // starts on only for favorite contacts.
                session.setEnded(!UserRepository.INSTANCE.isUserFavorite(session.getContactUserId()));
                callEngine.clearInput();

                session.setScreenSharing(true);
                session.setSynthesizerPaused(false);
                callEngine.showError();
                activity.showLoading();
            }
        } else {
            // Both flags are true only when the languages differ. Example: differing languages
            // give reconnecting and screenSharing true.
            session.setReconnecting(!session.sharesLanguage());
            session.setScreenSharing(!session.sharesLanguage());
            session.setEnded(!UserRepository.INSTANCE.isUserFavorite(session.getContactUserId()));

            // Loading is shown only when subtitles are already shown and the languages differ;
            // otherwise refreshing follows the shared-language flag.
            if (CallsManager_.getInstance_(DROTRApp.getAppContext()).isSubtitlesShowed() && !session.sharesLanguage()) {
                activity.showLoading();
            } else {
                activity.setRefreshing(session.sharesLanguage());
            }
        }

        callEngine.setTyping(session.isMicEnabled());
        WebRtcAudioRecord.removeAllListeners();
        if (session.canResume()) callEngine.hideProgress();

        callScreen.setRefreshing(session.isHold());

        // Either a local session hold or a peer hold clears typing and the error and empty states.
        if (!session.isHold() && !CallsManager.holdByPeer) {
            callScreen.setEmptyState(session.isScreenSharing(), !session.isSynthesizerPaused());
            callScreen.setErrorState(session.isReconnecting(), !session.isEnded());
        } else {
            callEngine.setTyping(false);
            callScreen.clearAll();
            callScreen.setEmptyState(false, false);
            callScreen.setErrorState(false, false);
        }
    }


    public void initPeerConnection(boolean addRenderer, SurfaceViewRenderer localRenderer, final SurfaceViewRenderer remoteVideoRenderer, final EglBase.Context eglBaseContext) {
        // Passes a snapshot of the session flags with null as the second argument; later session
        // changes are not sent again by this call.
        EventBus.getDefault().post(new InitPeerConnection(session.isCameraEnabled(), null, eglBaseContext,
                remoteVideoRenderer, localRenderer, session.getLogin(), session.getContactUserId(), session.getPeerId(),
                session.getType(), session.getDirection(), session.isOfferAudio(), session.isCameraPaused(),
                addRenderer && session.isSpeakerEnabled()));

        // The empty view is shown only when a renderer is added and video was offered.
        if (addRenderer && session.isVideoOffered()) activity.showEmpty();
    }

    private void endCall2() {
        // Set before finish so onActivityDestroy skips the ongoing-call notification.
        session.setRemoteVideoEnabled(true);
        WebRtcAudioRecord.removeAllListeners();
        callEngine.showProgress();

        // Compared against the literal strings "outgoing" and "incomming"; any other direction
        // posts nothing but still finishes the activity.
        switch (session.getDirection()) {
            case "outgoing":
                EventBus.getDefault().post(new DestroyChatRequest(session.getLogin(), session.getContactUserId(), session.getPeerId(), true));
                break;
            case "incomming":
                EventBus.getDefault().post(new LeaveChatRequest(session.getPeerId(), session.getContactUserId()));
                break;
        }
        Log.e("peer_test", "finish from endCall()");
        activity.finish();

    }


    public void addRenderer(SurfaceViewRenderer remoteVideoRenderer) {
        // Reuses the current camera flag so the renderer matches the local video state.
        EventBus.getDefault().post(new AddRenderer(remoteVideoRenderer, session.isCameraEnabled()));
    }

    @Override
    public void setChatListener(Lifecycle chatListener) {
        this.chatListener = chatListener;
    }

    @Override
    public void setCallScreen(FlagView callScreen) {
        this.callScreen = callScreen;
    }

    public void switchCamera() {
        EventBus.getDefault().post(new SwitchCamera());
    }

    @Override
    public void onText(String text) {
        sendChatMessageRequest(text);
    }


    /*
    Event handler
    */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleNewChatMessage(NewChatMessage event) {
        String roomId = event.getPeerId();
        // A message counts only during an active call and when its peer id matches the session
        // user; then the chat reloads and fresh messages are requested.
        boolean matched = session.isInProcess() && session.matchesUser(roomId);
        if (matched) {
            updateChat();
            EventBus.getDefault().post(new UpdateChatMessagesRequest(session.getLogin(), session.getContactUserId()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUpdateCallDuration(UpdateCallDuration event) {
        // Duration is seconds, converted to milliseconds. Example: 75 becomes 75000, shown as
        // 01:15.
        activity.showTitle(DateUtils.formatTime(event.getDuration() * 1000L, "mm:ss"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUserAcceptedChat(UserAcceptedChat event) {
        // The state is set directly; onCallStateChanged is not invoked, so its InProcess branch
        // does not run here.
        session.setState(MessageDirection.InProcess);
        activity.hideSpinner();
        activity.showDialog(session.getContactName(), session.getContactCountry(), session.getLocalLanguage());

        clearChatNotification();

        applyCallState(true);

        EventBus.getDefault().post(new UpdateChatMessagesRequest(session.getLogin(), session.getContactUserId()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessageStateChanged(MessageStateChanged event) {
        // Reloads only once the state change carries no progress and the call is active.
        if (!event.hasProgress() && session.isInProcess())
            updateChat();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleOutgoingCallCreated(CallCreated event) {
        session.setNotificationsEnabled(true);
        callScreen.setVisible(session.isCameraEnabled());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleUserRejectedChat(UserRejectedChat event) {
        // Removed first so the sticky event is not redelivered on a later registration.
        EventBus.getDefault().removeStickyEvent(event);
        String roomId = event.getRoomId();
        // Only a rejection for this room ends the screen; others are just logged.
        if (roomId.equals(session.getPeerId())) {
            session.setRemoteVideoEnabled(true);

            // Only the outgoing side posts a destroy, with false as its last argument, unlike the
            // true used by hangUp and endCall2.
            if (session.isOutgoing()) {
                activity.showName(session.getContactName());
                EventBus.getDefault().post(new DestroyChatRequest(session.getLogin(), session.getContactUserId(), session.getPeerId(), false));
            }
            Log.e("peer_test", "finish from UserRejectedChat roomId is same");
            activity.finish();
        } else {
            Log.e("peer_test", "not finish because receive different roomId [local=" + session.getPeerId() + " | remote=" + roomId + "]");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleHoldEvent(HoldCallExternalEvent event) {
        // The event hold is the peer side; restoring controls also requires that the local
        // CallsManager.hold is off.
        activity.setButtonsState(CallsManager.isReadyToSpeak, event.isHold());
        activity.setChecked(event.isHold());

        if (!event.isHold() && !CallsManager.hold) {
            callScreen.setVisible(session.isCameraEnabled());
            callScreen.setErrorState(session.isReconnecting(), !session.isEnded());
            callScreen.setEmptyState(session.isScreenSharing(), !session.isSynthesizerPaused());
            if (session.isScreenSharing() && !session.isSynthesizerPaused())
                callEngine.showError();
            callEngine.setTyping(session.isMicEnabled());
            if (session.canResume()) callEngine.hideProgress();
        } else {
            callScreen.setEmptyState(false, false);
            callScreen.setLoadingState(false, false);
            callScreen.clearAll();
            callEngine.setTyping(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleChatCreated(ChatCreated event) {
        // Errors end the call with the ended flag set, a destroy request and finish; success
        // changes nothing here.
        if (event.isError()) {
            session.setRemoteVideoEnabled(true);
            EventBus.getDefault().post(new DestroyChatRequest(session.getLogin(), session.getContactUserId(), session.getPeerId(), true));
            activity.hideLoading();
            Log.e("peer_test", "finish from ChatCreated has error");
            activity.finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSwitchSpeaker(SwitchSpeakerResult event) {
        // Speaker state from the call layer is stored before updating the view, completing the
        // request posted by switchSpeaker.
        session.setSpeakerEnabled(event.isSpeakerEnabled());
        callScreen.setLoading(session.isSpeakerEnabled());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleWaitConnectionEvent(WaitConnectionEvent event) {
        // Only refreshes the button state from the CallsManager flags.
        activity.setButtonsState(CallsManager.isReadyToSpeak, CallsManager.hold || CallsManager.holdByPeer);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSynthesizerStartEvent(SpeechStartEvent event) {
        // While translation is active, the speaker is on and the reconnecting flag is set, speech
        // start marks the session answered and toggles translation off. Example: ended false
        // becomes true.
        if (session.isReconnecting() && !session.isEnded() && session.isSpeakerEnabled()) {
            session.setAnswered(true);
            toggleCallTranslation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSynthesizerStopEvent(SpeechDoneEvent event) {
        // Toggles back only if speech start set answered, so a done event without a matching start
        // does nothing.
        if (session.isReconnecting() && session.isAnswered()) {
            session.setAnswered(false);
            toggleCallTranslation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIceConnectionOpen(IceConnectionOpen event) {
        // Brings the controls up to date once the ICE connection opens; handleUpdateState also
        // calls this directly.
        activity.setButtonsState(CallsManager.isReadyToSpeak, CallsManager.hold || CallsManager.holdByPeer);

        callScreen.setEnabled(session.isMicMuted());
        callScreen.setLoading(session.isSpeakerEnabled());
        callScreen.setEmpty(session.isCameraEnabled());

        callEngine.scrollToBottom();
        WebRtcAudioRecord.removeAllListeners();
        if (session.canResume()) callEngine.hideProgress();

        // Incoming calls with the camera on also clear the activity input.
        if (session.getDirection().equals("incomming") && session.isCameraEnabled()) {
            activity.clearInput();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIceConnectionClosed(IceConnectionClosed event) {
        // A closed ICE connection ends the call through the same path as onCallAbort.
        endCall2();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSynthesizerEnabledEvent(InitEvent event) {
        // Screen sharing is on only when the synthesizer started successfully and the languages
        // differ.
        session.setScreenSharing(event.isSuccess() && !session.sharesLanguage());
        callScreen.setEmptyState(session.isScreenSharing(), !session.isSynthesizerPaused());
        if (!session.isScreenSharing())
            callEngine.notifyChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUpdateState(UpdateConversationState event) {
        // Offer and camera flags are copied from the event; the video offer and camera enabled
        // both take the event camera value.
        session.setOfferAudio(event.isOfferAudio());
        session.setCameraPaused(event.isCameraPaused());

        session.setVideoOffered(event.isCameraEnabled());
        session.setCameraEnabled(event.isCameraEnabled());
        session.setMicEnabled(event.isMicEnabled());

        callEngine.setTyping(event.isMicEnabled());
        WebRtcAudioRecord.removeAllListeners();
        if (session.canResume()) callEngine.hideProgress();

        session.setSpeakerEnabled(event.isSpeakEnabled());
        callScreen.setSelected(session.isSpeakerEnabled());

        // With an audio offer and a ready connection, the ICE-open handling is replayed and the
        // state moves to InProcess without running onCallStateChanged.
        if (session.isOfferAudio()) {
            if (event.isReady()) {
                onIceConnectionOpen(new IceConnectionOpen());
                if (!session.isInProcess()) {
                    session.setState(MessageDirection.InProcess);
                }
            }
        } else {
            // Without an audio offer, visibility follows the camera only after CallCreated has
            // enabled notifications.
            callScreen.setEnabled(session.isMicMuted());
            if (session.isNotificationsEnabled()) callScreen.setVisible(session.isCameraEnabled());
            if (session.isCameraEnabled()) activity.setFavorite(true);
        }
    }

}
