/*
 * The calls that the call screen's pages make on the shared call presenter. Two setters hand over
 * the call screen and the chat listener; the other methods act on the running call.
 */
package com.jalranex.droidtranslator.presentation.mvp.call.presenter;

import com.jalranex.droidtranslator.presentation.mvp.flags.FlagView;
import com.jalranex.droidtranslator.presentation.mvp.flags.Lifecycle;

/**
 * What the call screen's pages (CallMenuFragment, CallSubtitlesFragment) need of the call
 * presenter.
 */
public interface CallMenuPresenter {

    void setCallScreen(FlagView callScreen);

    void setChatListener(Lifecycle chatListener);

    void onCallAbort();

    void resumeCall();

    void toggleCallTranslation();

    void toggleHold();

    void toggleSpeaker();

    void switchSpeaker();

    void toggleMicrophone();

    void toggleVideo();
}
