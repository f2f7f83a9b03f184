package com.jalranex.drotrlocal.conversation;

import android.content.Context;
import android.os.IBinder;
import android.view.KeyEvent;

import com.jalranex.drotrlocal.logging.PriorityMode;
import com.jalranex.drotrlocal.model.Participant;

/**
 * Operations a conversation screen offers: lifecycle, service binding, speech and audio settings,
 * key handling and access to the owner, guest and current speaker.
 */
public interface ConversationControls {
    // Жизненный цикл экрана
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();

    // Сервисы (binding)
    void onSpeechServiceConnected(IBinder serviceBinder);
    void onSpeechServiceDisconnected();
    void onAudioSwitcherConnected(IBinder serviceBinder);
    void onAudioSwitcherDisconnected();

    // Сообщения
    void showMessage(String message, int errorCode);

    // Управление речью
    void initTts(Context context);
    void onTtsCheckResult(int resultCode);
    void onSpeechResult(String text, boolean currentParticipantSpeak);
    void setSpeakingMode(PriorityMode mode);
    void setCurrentParticipantAndListen(boolean isOwner);
    void setPaused(boolean isPause);

    // Обработка событий
    boolean onVolumeKey(int keyCode, KeyEvent event);

    // Участники и данные
    String getFirstPhrase();
    String getSecondPhrase();
    String getFirstPhraseTranslated();
    String getSecondPhraseTranslated();
    Participant getOwnerParticipant();
    Participant getGuestParticipant();
    Participant getCurrentParticipant();
}
