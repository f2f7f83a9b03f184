package com.jalranex.drotrlocal.view.conversation;

import com.jalranex.drotrlocal.ui.meetup.AudioSettingsMeetupFragment;
import com.jalranex.drotrlocal.ui.meetup.GuestNameDialog;
import com.jalranex.drotrlocal.ui.meetup.ProfileEditFragment;

/**
 * Screen used by ConversationSetupPresenter. Each show method takes the callback that receives the
 * user's input.
 */
public interface ConversationView {

    void openConversation();
    void showProfileEdit(ProfileEditFragment.OnProfileSavedListener listener);
    void showGuestNameDialog(GuestNameDialog.GuestNameCallback callback);
    void showAudioSettings(AudioSettingsMeetupFragment.OnAudioSettingsListener listener);

    void showMessage(int warnMsgID);


}
