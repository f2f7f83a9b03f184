package com.jalranex.drotrlocal.view.conversation;

import android.content.Intent;
import android.view.View;

/**
 * Activity-side operations for a running conversation: dialogs, progress, keyboard, screen and
 * volume stream control, and the per-speaker label, state and recording updates.
 */
public interface ConversationActivityView {

    Object getSystemService(String service);

    void startIntent(Intent intent);
    void showDialog(int iconId, String title, String titleStr, String buttonText, int checkboxId, View.OnClickListener positiveListener, String dialogTag);
    void showProgress();
    void hideProgress();
    void hideKeyboard();
    void finishConversation();
    void setKeepScreenOn(boolean on);
    void setVolumeControlStream(int streamType);

    String getSpeakerName();
    String getConversationId();

    void setSpeakerLabel(String speakerName, String language);
    void setSpeakerActive(String speaker, boolean isActive);
    void setSpeakerState(String speaker, boolean isEnabled, boolean isActive);
    void setSpeakerEnabled(String speaker, boolean isEnabled);
    void setRecordingEnabled(boolean isEnabled);
    boolean isSpeakerActive(String speaker);
    boolean isRecording();
    boolean isSpeaking();
    void showLabel(String message, int colorResId);
    void showMessage(String message, int duration);
    void startListening();
    void stopListening();

}
