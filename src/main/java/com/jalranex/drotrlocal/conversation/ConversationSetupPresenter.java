/*
 * Runs the setup steps before a conversation screen opens. startGuestSetup checks for a stored
 * owner profile. Without one, it shows the owner profile editor, which calls startGuestSetup again
 * after a valid save. With one, it asks for the guest name, then for audio settings, stores the
 * TTS flags and speaker choices in SharedPreferences and opens the conversation with roomId -1.
 * Picking a stored conversation instead sets roomId to that room before opening it, and the view
 * reads it back through getRoomId. All profiles are written through the shared DialogsRepository.
 */
package com.jalranex.drotrlocal.conversation;

import android.content.SharedPreferences;

import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.data.DialogsRepository;
import com.jalranex.drotrlocal.logging.LanguageCatalog;
import com.jalranex.drotrlocal.logging.Logger;
import com.jalranex.drotrlocal.helper.NameValidator;
import com.jalranex.drotrlocal.model.ConversationWrapper;
import com.jalranex.drotrlocal.model.events.MessageChangedProfile;
import com.jalranex.drotrlocal.view.conversation.ConversationView;
import com.jalranex.drotrlocal.ui.meetup.AudioSettingsMeetupFragment;
import com.jalranex.drotrlocal.ui.meetup.GuestNameDialog;
import com.jalranex.drotrlocal.ui.meetup.ProfileEditFragment;

import io.reactivex.Observable;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ConversationSetupPresenter implements ConversationContract {
    private final String tag = getClass().getSimpleName();
    private ConversationView view;
    private SharedPreferences preferences;
    private DialogsRepository repository;
    /**
     * Stays -1 until a stored conversation is selected, and the audio-settings path sets it back
     * to -1 before opening.
     */
    private long roomId = -1;

    public ConversationSetupPresenter(ConversationView view, SharedPreferences preferences) {
        this.view = view;
        this.preferences = preferences;
        initRepository();

    }

    private void initRepository() {
        // The shared instance needs init(Context) to have run first, since every load and save
        // goes through its database.
        repository = DialogsRepository.instance();
    }

    @Override
    public void showOwnerNameDialog(){
        // The editor's language is turned into a code before validation, and invalid input shows
        // the error without saving. Unlike showFirstOwnerDialog, a valid save here does not go on
        // to guest setup.
        ProfileEditFragment.OnProfileSavedListener listener = (name, language) -> {
            String langName = localizeName(language);
            if (NameValidator.isValid(name, langName)){
                saveOwnerName(name, langName);
            } else {
                view.showMessage(R.string.err_name_empty);
            }
        };
        view.showProfileEdit(listener);
    }

    @Override
    public void startGuestSetup() {
        // The result arrives on the main thread. In RxJava 2, fromCallable turns a null note into
        // an error, so with no stored owner the error handler runs, and it also falls back to the
        // owner dialog.
        checkProfilesExist()
                .subscribe(profilesExist -> {
                    if (profilesExist){
                        // 如果已有配置，显示访客名称对话框
                        GuestNameDialog.GuestNameCallback guestCallback = (name, language) -> {
                            String langName = localizeName(language);
                            if (NameValidator.isValid(name,langName)) {
                                saveGuestName(name, langName);
                                // The guest note is inserted in the background without waiting for
                                // it. The audio settings step then finishes the flow.
                                openConversationScreen();
                            } else {
                                view.showMessage(R.string.err_name_empty);
                            }
                        };
                        view.showGuestNameDialog(guestCallback);
                    } else {
                        // 首次使用，显示持有者配置对话框
                        showFirstOwnerDialog();
                    }
                }, throwable -> {
                    showFirstOwnerDialog();
                    throwable.printStackTrace();
                });
    }

    @Override
    public void saveConversations(List<ConversationWrapper> list) {
        // An empty list returns early. Each item's room is deleted through the repository, which
        // only starts background work and returns at once.
        if (list.isEmpty()){
            return;
        }
        for (ConversationWrapper item : list) {
            repository.deleteConversation(item);
        }
    }

    @Override
    public void onConversationSelected(ConversationWrapper item) {
        // The room id is stored before openConversation so the opened screen can read it through
        // getRoomId.
        roomId = item.getRoomId();
        view.openConversation();
    }

    private void saveOwnerName(String name, String language) {
        repository.saveDialog(name, language, true);
        // Only owner saves post MessageChangedProfile on the default EventBus; guest saves post
        // nothing.
        EventBus.getDefault().post(new MessageChangedProfile());
    }

    private void saveGuestName(String name, String language) {
        repository.saveDialog(name, language, false);
    }

    /**
     * These keys are read back by DialogsRepository.loadParticipants when it builds the two
     * participants.
     */
    private void saveTtsSettings(boolean ownerTtsEnabled, boolean guestTtsEnabled) {
        // 保存到SharedPreferences
        preferences.edit().putBoolean("SP_OWNER_TTS", ownerTtsEnabled).apply();
        preferences.edit().putBoolean("SP_GUEST_TTS", guestTtsEnabled).apply();
    }

    private void saveOwnerSpeaker(boolean isTtsEnabled, String speakerId) {
        // 根据设置保存说话人选择
        if (isTtsEnabled && speakerId != null) {
            preferences.edit().putString("speaker_owner_pref", speakerId).apply();
        }
    }

    private void saveGuestSpeaker(boolean isTtsEnabled, String speakerId) {
        // 根据设置保存说话人选择
        if (isTtsEnabled && speakerId != null) {
            preferences.edit().putString("speaker_guest_pref", speakerId).apply();
        }
    }

    private Observable<Boolean> checkProfilesExist() {
        // A profile counts as existing only when the owner note, its speaker name and its text are
        // all non-null.
        return repository.loadOwnerDialog()
                .map(owner -> owner != null && owner.getSpeakerName() != null && owner.getText() != null);
    }

    private void showFirstOwnerDialog() {
        ProfileEditFragment.OnProfileSavedListener listener = (name, language) -> {
            String langName = localizeName(language);
            if (NameValidator.isValid(name, langName)){
                saveOwnerName(name,langName);
                // The insert and the owner load that startGuestSetup makes both run on the
                // repository's single-thread scheduler. So the new owner is found and the guest
                // dialog follows.
                startGuestSetup();
            } else {
                view.showMessage(R.string.err_name_empty);
            }
        };
        view.showProfileEdit(listener);
    }

    private void openConversationScreen() {
        AudioSettingsMeetupFragment.OnAudioSettingsListener audioListener = (
                isOwnerTtsEnabled, isGuestTtsEnabled, ownerSelectedSpeaker, guestSelectedSpeaker
        ) -> {
            saveTtsSettings(isOwnerTtsEnabled, isGuestTtsEnabled);
            saveOwnerSpeaker(isOwnerTtsEnabled, ownerSelectedSpeaker);
            saveGuestSpeaker(isGuestTtsEnabled, guestSelectedSpeaker);
            // This reset keeps a room chosen earlier through onConversationSelected from being
            // reopened for the new guest.
            roomId = -1;
            view.openConversation();
            Logger.debug(tag,"open Conversation Screen. ownerAudio = " + ownerSelectedSpeaker + " , guestAudio = " + guestSelectedSpeaker +" , ownerTTSEnabled? = " +isOwnerTtsEnabled +" , guestTTSEnabled? = " + isGuestTtsEnabled);
        };
        view.showAudioSettings(audioListener);
    }

    private String localizeName(String language) {
        // An empty language gives "" without a catalog lookup, and NameValidator then judges that
        // pair.
        return (!language.isEmpty()) ? LanguageCatalog.getInstance().getLanguageCode(language) : "";
    }

    @Override
    public long getRoomId(){
        return roomId;
    }
}
