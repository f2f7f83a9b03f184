package com.jalranex.drotrlocal.conversation;

import android.content.Context;
import android.os.IBinder;
import android.view.KeyEvent;

import com.jalranex.drotrlocal.logging.PriorityMode;
import com.jalranex.drotrlocal.model.Participant;

/**
 * Operations a conversation screen offers: lifecycle, service binding, navigation, speech and
 * audio settings, key handling and access to the owner, guest and current speaker.
 */
public interface ConversationControls {
    // Устройство и настройки
    void attachContext(Context context);
    void startConversation();
    void stopConversation();
    void pauseConversation();
    void resumeConversation();
    void clearConversation();

    // Сервис (binding)
    void onServiceBound(IBinder binder);
    void onServiceUnbound(IBinder binder);

    // UI навигация
    void showSettings();
    void showParticipants();
    void showMessage(int messageId);

    // Управление речью
    void setMicrophoneMuted(boolean isMuted);
    void setSpeakerOn(boolean isSpeakerOn);
    void setSpeakerEnabled(String speaker, boolean isEnabled);
    void setSpeakerLanguage(String language, int currentSpeaker);
    void setPriorityMode(PriorityMode mode);

    // Обработка событий
    boolean handleKey(int keyCode, KeyEvent event);

    // Участники и данные
    String getOwnerName();
    String getGuestName();
    String getOwnerLanguage();
    String getGuestLanguage();
    Participant getOwner();
    Participant getGuest();
    Participant getCurrentSpeaker();
}
