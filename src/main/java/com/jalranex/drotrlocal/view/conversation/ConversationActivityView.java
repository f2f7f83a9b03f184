package com.jalranex.drotrlocal.view.conversation;

import android.content.Intent;
import android.view.View;

/**
 * Activity-side operations for a running conversation: start texts, the phrases of each side,
 * dialogs, toasts and the info bar, the text-to-speech check, pause state and volume stream.
 */
public interface ConversationActivityView {

    Object getSystemService(String service);
    void setVolumeControlStream(int streamType);

    String getStartSpeakText();
    String getWaitHintText();
    boolean isConversationEmpty();
    boolean isPaused();

    void showPhrase(String text, boolean isOwner);
    void showPhraseForSide(String text, boolean isOwner);
    void showFinalPhrase(String phrase, boolean fromOwner, boolean highlighted);
    void hideHintLayout();
    void updateStateIndicators(boolean isListening);
    void setPausedState(boolean isPaused);

    void showToast(String toastText, int toastRes);
    void showStatusAlert(String status, int detailsRes);
    void showSnackBar(int titleRes, String titleStr, String description, String actionStr,
                      int actionRes, View.OnClickListener actionListener, String tag);
    void showInfoLayout();

    boolean isTtsInstalled(String packageName);
    void launchIntent(Intent intent);
    void showNoTtsDialog();
    void attachView();

    void setParticipantNames(String ownerName, String guestName);
    void closeScreen();
    void onCredentialsError();
}
