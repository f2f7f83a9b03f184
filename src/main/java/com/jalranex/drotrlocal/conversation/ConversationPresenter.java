/*
 * Runs a two-person spoken translation conversation. It creates or reopens a room in the
 * repository and loads the owner and guest participants, then repeats a cycle: listen, recognize,
 * save, translate and speak. Recorder audio is streamed to the bound speech service. Final
 * recognized text is stored, translated through TranslationApi into the other participant's
 * language, shown in the view, and optionally spoken by TextToSpeech on an output chosen by the
 * audio switcher service. TTS setup is a chain: checkTtsData asks the view to launch the
 * data-check intent, onTtsCheckResult calls view.attachView on a pass, and initTts builds the
 * engine whose init listener speaks the first phrase. Background work runs on a lazily created
 * single-thread executor and UI work is posted to a main-looper handler; repository subscriptions
 * are kept in a CompositeDisposable that onDestroy disposes.
 */
package com.jalranex.drotrlocal.conversation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.view.conversation.ConversationActivityView;
import com.jalranex.drotrlocal.data.DialogsRepository;
import com.jalranex.drotrlocal.db.entity.ConversationEntity;
import com.jalranex.drotrlocal.db.entity.PhraseRecord;
import com.jalranex.drotrlocal.db.entity.TranscriptSegment;
import com.jalranex.drotrlocal.model.Participant;
import com.jalranex.drotrlocal.model.TranslationResponse;
import com.jalranex.drotrlocal.service.AudioSwitcherService;
import com.jalranex.drotrlocal.service.SpeechService;
import com.jalranex.drotrlocal.logging.LanguageCatalog;
import com.jalranex.drotrlocal.logging.Logger;
import com.jalranex.drotrlocal.logging.PriorityMode;
import com.jalranex.drotrlocal.logging.VoiceRecorder;
import com.jalranex.drotrlocal.callback.BooleanCallback;
import com.jalranex.drotrlocal.callback.ResultCallback;
import com.jalranex.drotrlocal.helper.CommonHelper;
import com.jalranex.drotrlocal.helper.NameValidator;
import com.jalranex.drotrlocal.helper.TranslationApi;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Holds the whole conversation state in mutable fields: the two participants, the one currently
 * being recognized, the recorder, the TTS engine and the bound services. Most callbacks read these
 * fields again when they run instead of capturing them, so a field replaced in between changes
 * what the callback acts on.
 */
public class ConversationPresenter implements ConversationControls {

    private final String logTag = getClass().getSimpleName();
    /**
     * Utterance id used only for the opening phrase; the TTS onDone callback compares against it
     * to switch the voice to the owner's language once the prompt has been spoken.
     */
    private String firstPhraseUtteranceId = "first_phrase";
    private ConversationActivityView view;
    private DialogsRepository dataRepository;
    private Participant ownerParticipant; // Владелец устройства - ты сам
    private Participant guestParticipant;
    /**
     * Participant whose speech is being recognized; its language goes to the speech service. It
     * stays null until loadRoomParticipants has run, so flows that dereference it must come after
     * participant loading.
     */
    private Participant currentParticipant;
    /**
     * Recomputed in loadRoomParticipants as "translate languages differ"; when false, recognized
     * text is mirrored to the other side without a translation request.
     */
    private boolean translationEnabled = true;
    private ExecutorService executor;
    private Handler mainHandler;
    /**
     * True from init until the first checkAndSayFirstPhrase, so onStart does not start the
     * first-phrase flow while the room is still loading asynchronously.
     */
    private boolean started;
    private io.reactivex.disposables.CompositeDisposable disposables;
    private TextToSpeech textToSpeech;
    private boolean ttsReady;
    /**
     * The four phrase fields are seeded in init with the view's start-speak and wait-hint texts.
     * translateFirstPhrase then replaces them with translations when a translate language is not
     * "en".
     */
    private String firstPhrase = "";
    private String secondPhrase = "";
    private String firstPhraseTranslated = "";
    private String secondPhraseTranslated = "";
    /**
     * Read only by proceedToNextStep after each spoken or skipped translation; setSpeakingMode
     * changes it without side effects.
     */
    private PriorityMode speakingMode = PriorityMode.GUEST_PRIORITY;
    private VoiceRecorder voiceRecorder;
    private SpeechService speechService;
    /**
     * -1 means no room yet: init then creates one instead of loading an existing one.
     */
    private long roomId = -1L;

    /**
     * Calls init at once, so the view must already supply the audio service and its start texts
     * when the presenter is built; room loading then continues asynchronously.
     */
    public ConversationPresenter(ConversationActivityView view, long roomId) {
        this.view = view;
        this.roomId = roomId;
        init();
    }

    public ConversationPresenter(ConversationActivityView view) {
        this(view, -1L);
    }

    private void init() {
        started = true;
        // audioManager is declared further down but must be set here, since
        // setStreamVolumeThreeQuarters and onVolumeKey use it without a null check.
        audioManager = (AudioManager) view.getSystemService(Context.AUDIO_SERVICE);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        dataRepository = DialogsRepository.instance();

        String stringFromMainActivity = view.getStartSpeakText();
        String stringFromMainActivityTranslate = view.getWaitHintText();

        // Both sides start with the same untranslated text, so getFirstPhrase and getSecondPhrase
        // return usable strings even if translation never completes.
        firstPhrase = secondPhrase = stringFromMainActivity;
        firstPhraseTranslated = secondPhraseTranslated = stringFromMainActivityTranslate;
        // An existing room goes straight to participant loading with false, which shows its
        // history first; a new room is created and filled before participants are loaded.
        if (roomId != -1) {
            loadRoomParticipants(false);
        } else {
            createRoom();
        }
    }

    /**
     * Inserts a conversation stamped with the current GMT time. The emitted value becomes roomId,
     * which addUsersToRoom and every later save rely on. A failure shows an error and closes the
     * screen.
     */
    private void createRoom() {
        disposables.add(dataRepository.insertConversation(
          new ConversationEntity(CommonHelper.currentTimeGmt()))
          .subscribe((result) -> {
              this.roomId = result;
              addUsersToRoom();
          }, (Throwable e) -> {
              Logger.error(logTag, "Error while creating room");
              showError("Error while creating room, try again", -1);
              e.printStackTrace();
              if (view != null) {
                  view.closeScreen();
              }
          }));
    }

    /**
     * Takes the repository's dialog pair, checks it with NameValidator and attaches it to roomId.
     * After that it loads participants with true, so a new room goes to the first-phrase flow
     * instead of history. Each failure path ends in onRoomInitError.
     */
    private void addUsersToRoom() {
        disposables.add(dataRepository.loadDialogPair()
          .subscribe(users -> {
              if (NameValidator.isValid(users)) {
                  dataRepository.addDialogsToRoom(users, roomId)
                    .subscribe(() -> loadRoomParticipants(true), error -> {
                        onRoomInitError(error);
                        Logger.error(logTag, "Error, users are empty");
                    });
              } else {
                  Logger.error(logTag, "Error, users are empty");
                  onRoomInitError(null);
              }
          }, error -> {
              Logger.error(logTag, "Error while getLastCreatedOwnerAndGuest");
              onRoomInitError(error);
          }));
    }

    /**
     * error is null when validation rejected the users without an exception; either way the user
     * sees a toast and the screen closes.
     */
    private void onRoomInitError(Throwable error) {
        showError("Error while adding users, try again", -1);
        if (error != null) {
            error.printStackTrace();
        }
        if (view != null) {
            view.closeScreen();
        }
    }

    @Override
    public void setSpeakingMode(PriorityMode mode) {
        this.speakingMode = mode;
    }

    @Override
    public void setCurrentParticipantAndListen(boolean isOwner) {
        Logger.debug(logTag, ">>>> setCurrentParticipantAndStartListen isOwner?=" +
          isOwner + " , startLoading");
        setLoading(true);

        ResultCallback<Void> callback = (isSuccess, throwable, aVoid1) -> {
            if (isSuccess) {
                startListening();
            } else {
                Logger.debug(logTag, "======================Error while setting participant due to audio");
            }
        };

        if (voiceRecorder != null) {
            voiceRecorder.endUtterance();
            setCurrentParticipant(isOwner ? getOwnerParticipant() : getGuestParticipant(),
              isTtsReady(), callback);
        } else {
            runInBackground(() -> {
                restartRecorder((isSuccess, throwable, aVoid) -> {
                    setCurrentParticipant(isOwner ? getOwnerParticipant() : getGuestParticipant(),
                      isTtsReady(), callback);
                });
            });
        }
    }

    // call when success connect speech service
    @Override
    public void onSpeechServiceConnected(IBinder serviceBinder) {
        // Registers speechCallback, which is what turns final recognition results into
        // onRecognizedText calls.
        speechService = SpeechService.fromBinder(serviceBinder);
        speechService.addListener(speechCallback);
    }

    @Override
    public void onSpeechServiceDisconnected() {
        speechService = null;
    }

    @Override
    public void onAudioSwitcherConnected(IBinder serviceBinder) {
        // When the switcher binds after history is already shown, the output is re-applied for the
        // current speaker using the same !isOwner flag that setCurrentParticipant uses.
        audioSwitcherService = AudioSwitcherService.fromBinder(serviceBinder);
        if (view != null && !view.isConversationEmpty()) {
            setupAudioOutput(!getCurrentParticipant().isOwner(), null);
        }
    }

    @Override
    public void onAudioSwitcherDisconnected() {
        audioSwitcherService = null;
    }

    @Override
    public void showMessage(String message, int errorCode) {
        view.showStatusAlert(message, errorCode);
    }

    /**
     * Clears started, then picks one step in this order: a paused view re-enters the paused state;
     * an empty conversation translates and speaks the opening phrase; a missing engine while some
     * participant has TTS on restarts the TTS data check; anything else goes straight to
     * listening.
     */
    private void checkAndSayFirstPhrase() {
        started = false;
        if (view.isPaused()) {
            setPaused(true);
        } else if (view.isConversationEmpty()) {
            translateFirstPhrase();
        } else if (getTextToSpeech() == null && !isTtsDisabled()) {
            Logger.debug(logTag, "showInitProgress in checkAndSayFirstPhrase(): start loading");
            showInitProgress();
            checkTtsData();
        } else {
            startListening();
        }
    }

    /**
     * Called after every spoken, skipped or failed translation. MANUAL keeps the same speaker
     * listening. GUEST_PRIORITY hands the turn back to the guest after the owner spoke, and keeps
     * listening to the guest otherwise. A mode other than these two takes no step here.
     */
    private void proceedToNextStep() {
        // сам перешел к прослушки
        if (speakingMode == PriorityMode.MANUAL) {
            startListening();
        }
        // послушали хозяина, снова слушаем гостя
        if (speakingMode == PriorityMode.GUEST_PRIORITY) {
            if (getCurrentParticipant().isOwner()) {
                setCurrentParticipantAndListen(false);
            } else {
                startListening();
            }
        }
    }

    /**
     * Runs on the main thread. Without a recorder it creates one and clears loading on either
     * outcome. With one it unmutes it unless the view is paused, so a paused conversation stays
     * muted until setPaused(false).
     */
    private void startListening() {
        runOnMainThread(() -> {
            if (voiceRecorder == null) {
                Logger.debug(logTag, ">>>> startListening(): voiceRecord==null, creating , start loading");
                setLoading(true);
                restartRecorder((b, throwable, aVoid) -> {
                    if (b) {
                        Logger.debug(logTag, ">>>> startListening()->callback:   stop loading");
                        setLoading(false);
                    } else {
                        setLoading(false);
                    }
                });
            } else {
                if (view == null) {
                    return;
                }
                if (!view.isPaused()) { // if not on pause
                  setMuted(false);
                }
                setLoading(false);
                Logger.debug(logTag, ">>>> startListening(): voiceRecord!=null (should hear smth) , stop loading");
            }
        });
    }

    /**
     * The TTS language is set to the other participant because what gets spoken is the translation
     * for the listener. Example: guest becomes current, so the owner's language is applied and
     * setupAudioOutput(true) checks the owner's TTS flag and passes 1 to switchAudio. Without TTS
     * setup the callback completes at once with success.
     */
    private void setCurrentParticipant(Participant currentParticipant, boolean shouldSetupTTSOutput,
                                       ResultCallback<Void> callback) {
        this.currentParticipant = currentParticipant;
        if (shouldSetupTTSOutput) {
            applyTtsLanguage(currentParticipant.isOwner() ? getGuestParticipant() : getOwnerParticipant());
            boolean shouldUseForGuest = !currentParticipant.isOwner();
            setupAudioOutput(shouldUseForGuest, callback);
        } else {
            if (callback != null) {
                callback.onComplete(true, null, null);
            }
        }
    }

    /**
     * true selects the owner participant and switch value 1, false selects the guest and 2. If
     * that participant has TTS off, the route is left as is and the callback reports success. With
     * no switcher service bound, this only logs and the callback is not invoked.
     */
    private void setupAudioOutput(boolean forOwner, ResultCallback<Void> callback) {
        if (audioSwitcherService != null) {
            Participant participant = forOwner ? getOwnerParticipant() : getGuestParticipant();
            boolean isTtsEnabled = participant.isTTSEnable();
            if (isTtsEnabled) {
                audioSwitcherService.switchAudio(forOwner ? 1 : 2, callback);
            } else {
                if (callback != null) {
                    callback.onComplete(true, null, null);
                }
            }
        } else {
            Logger.error(logTag, "setupAudioOutput: Error, audio switcher service not ready");
        }
    }

    /**
     * Does nothing, and calls no callback, when there is no engine. Otherwise it resolves the
     * participant's language against the engine on the executor. If TTS is ready and the
     * participant uses it, it sets the locale and reports true. If no locale is found, it disables
     * TTS for that participant, shows tts_unavailable and reports false. In every other case it
     * reports true so the caller continues.
     */
    private void setupTtsLanguage(Participant participant, BooleanCallback callback) {
        if (getTextToSpeech() == null) { return; }

        runInBackground(() -> {
            Locale languageLocale = LanguageCatalog.findLocale(participant.getLanguage(),
              getTextToSpeech());
            if (isTtsReady() && participant.isTTSEnable()) {
                if (languageLocale != null) {
                    getTextToSpeech().setLanguage(languageLocale);
                    participant.setTTSEnable(true);
                    Logger.debug(logTag, ">>>>TTS Language has been set up to " +
                      participant.getName() + ", lang=" + languageLocale);
                    if (callback != null) callback.onResult(true);
                } else {
                    // The flag stays off for the session: speakTranslatedText and setupAudioOutput
                    // both check it, so this participant's translations are shown but no longer
                    // spoken.
                    participant.setTTSEnable(false);
                    showError(null, R.string.tts_unavailable);
                    if (callback != null) callback.onResult(false);
                }
            } else if (callback != null) {
                callback.onResult(true);
            }
        });
    }

    /**
     * Fire-and-forget form of setupTtsLanguage; the locale is applied later on the executor, not
     * before this returns.
     */
    private void applyTtsLanguage(Participant rightUser) {
        setupTtsLanguage(rightUser, null);
    }

    /**
     * If both translate languages are "en", the view's texts are used as they are. Otherwise it
     * translates the start text from "en" into the guest's language (firstPhrase) and into the
     * owner's language (secondPhrase). The wait hint goes into both languages through
     * translateToMultiple2. It then waits for the results and runs checkTtsData. The local
     * firstPhrase shadows the field, which is written through this.firstPhrase.
     */
    private void translateFirstPhrase() {
        String firstPhrase = this.view.getStartSpeakText();
        String firstPhrase2 = this.view.getWaitHintText();
        String englishForAll = "en";
        String langForGuestParticipantTranslate = getGuestParticipant().getLanguageTranslate();
        String langForOwnerParticipantTranslate = getOwnerParticipant().getLanguageTranslate();
        if (langForGuestParticipantTranslate.equals(englishForAll)
          && langForOwnerParticipantTranslate.equals(englishForAll)) {
            checkTtsData();
        } else {
            // wait until background requests finish and then ask for tts data
            showInitProgress();
            Logger.debug(logTag, "showInitProgress in translateFirstPhrase(): start loading");
            // One count per callback: two single translations plus the multi-language call. await
            // gives up after 10 seconds and its result is ignored, so checkTtsData runs in any
            // case with whatever phrases have arrived. While it waits, this blocks the single
            // executor thread.
            final CountDownLatch latch = new CountDownLatch(3);
            runInBackground(() -> {
                this.requestTranslation(englishForAll, langForGuestParticipantTranslate, firstPhrase,
                  (isSuccess, throwable, response) -> {
                      if (isSuccess && response != null) {
                          this.firstPhrase = CommonHelper.joinTranslations(response);
                      } else {
                          // on network timeout pause the conversation
                          if (throwable != null && throwable.getClass().getName().contains("SocketTimeout")) {
                              showError("Connection timeout. Check your internet connection", -1);
                              setPaused(true);
                          }
                      }
                      latch.countDown();
                  });
                this.requestTranslation(englishForAll, langForOwnerParticipantTranslate, firstPhrase,
                  (isSuccess, throwable, response) -> {
                      if (isSuccess && response != null) {
                          this.secondPhrase = CommonHelper.joinTranslations(response);
                      } else {
                          // on network timeout pause the conversation
                          if (throwable != null && throwable.getClass().getName().contains("SocketTimeout")) {
                              showError("Connection timeout. Check your internet connection", -1);
                              setPaused(true);
                          }
                      }
                      latch.countDown();
                  });
                List<String> languageCodes = new ArrayList<>();
                languageCodes.add(langForGuestParticipantTranslate);
                languageCodes.add(langForOwnerParticipantTranslate);

                TranslationApi.translateToMultiple2(
                        firstPhrase2,
                        "en",
                        languageCodes,
                        new ResultCallback<Map<String, String>>() {
                            @Override
                            public void onComplete(boolean ok, Throwable t, Map<String, String> map) {
                                // map may be null on failure; storeTranslations ignores a null
                                // map.
                                latch.countDown();
                                storeTranslations(map);
                            }
                        }
                );
                try {
                    latch.await(10,TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    showError("Connection timeout. Check your internet connection", -1);
                }
                checkTtsData();
            });
        }
    }

    /**
     * Maps the owner's language to firstPhraseTranslated and the guest's to
     * secondPhraseTranslated. Because of else-if, shared languages fill only the first. Example:
     * owner "de", guest "de", map {"de": X} gives firstPhraseTranslated = X, while
     * secondPhraseTranslated keeps the wait hint.
     */
    private void storeTranslations(Map<String, String> translations) {
        if (translations == null) { return; }
        String ownerLang = getOwnerParticipant().getLanguageTranslate();
        String guestLang = getGuestParticipant().getLanguageTranslate();

        for (Map.Entry<String, String> entry : translations.entrySet()) {
            if (entry.getKey().equals(ownerLang)) {
                firstPhraseTranslated = entry.getValue();
            } else if (entry.getKey().equals(guestLang)) {
                secondPhraseTranslated = entry.getValue();
            }
        }
    }

    /**
     * Turns the loading indicator on. Nothing here turns it off; later steps such as
     * startListening do.
     */
    private void requestTranslation(String languageFrom, String languageTo, String phraseToTranslate,
                                    ResultCallback<TranslationResponse> callback) {
        Logger.debug(logTag, "make translate request : start loading");
        setLoading(true);
        TranslationApi.translate(languageFrom, languageTo, phraseToTranslate, callback);
    }

    /**
     * # TextToSpeech
     * ### Init Text to Speech, need to check TTS data at first time, initialize TTS
     * *1. check tts data
     * or if TTS is turned off for both users, the Google TTS engine is not installed or translation is disabled
     * (user's languages are the same), continue without TTS
     **/
    private void checkTtsData() {
        // Reachable from the executor after onDestroy has cleared the view, so it stops here
        // instead of touching it.
        if (view == null) { return; }
        // Looks up the Google TTS engine by package name; only this engine's presence decides
        // between running the data check and showing the no-TTS dialog.
        boolean isGoogleTtsInstalled = view.isTtsInstalled("com.google.android.tts");
        // When TTS is needed and the engine exists, the check intent's result comes back through
        // onTtsCheckResult. Without the engine, TTS is marked not ready, the dialog is posted, and
        // the conversation continues with text only.
        if (needsTtsInstall()) {
            if (isGoogleTtsInstalled) {
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                view.launchIntent(checkIntent);
            } else {
                setTtsReady(false);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        view.showNoTtsDialog();
                    }
                });
                proceedToNextStep();
            }
        } else {
            setTtsReady(false);
            proceedToNextStep();
        }
    }

    /**
     * Receives the result of the ACTION_CHECK_TTS_DATA intent. A pass marks TTS ready and hands
     * control to the view's attachView. Any other code continues the conversation without speech.
     */
    @Override
    public void onTtsCheckResult(int resultCode) {
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            setTtsReady(true);
            view.attachView();
        } else {
            setTtsReady(false);
            proceedToNextStep();
        }
    }

    /* *2. init TTs */
    @Override
    public void initTts(Context context) {
        // On success, with TTS on for the current participant and an empty conversation, it sets
        // that participant's language and makes sure a recorder exists. It then mutes the
        // recorder, routes output with false (the guest's flag, switch value 2), raises the volume
        // and speaks the opening phrase after a second. Every other branch sets the listener's
        // language and continues; an init failure disables TTS.
        TextToSpeech.OnInitListener ttsInitListener = status -> {
            Logger.debug(logTag, ">>>> TTS inited, status=" + status);
            if (status == TextToSpeech.SUCCESS && getTextToSpeech() != null) {
                if (getCurrentParticipant().isTTSEnable() && view.isConversationEmpty()) {
                    Logger.debug(logTag, ">>>> TTS != null, start setup lang and speaking first phrase");
                    setupTtsLanguage(getCurrentParticipant(), aBoolean -> {
                        if (voiceRecorder == null) {
                            startRecorder(null);
                        }
                        // Muting keeps the recorder from capturing the spoken prompt;
                        // startListening later unmutes it through setMuted(false).
                        setMuted(true);
                        setupAudioOutput(false, (isSuccess, throwable, aVoid) -> {
                            if (isSuccess && getCurrentParticipant().isTTSEnable()) {
                                // Example: a maximum of 15 gives ceil(15 × 0.75) = ceil(11.25) =
                                // 12.
                                setStreamVolumeThreeQuarters(); // setVolume
                                Logger.debug(logTag, ">>>> speak first phrase after delay");
                                // speak the first phrase after a 1 second delay
                                new Handler(Looper.getMainLooper()).postDelayed(
                                  () -> speakText(getFirstPhrase(), firstPhraseUtteranceId), 1000);
                            } else {
                                applyTtsLanguage(getCurrentParticipant().isOwner() ?
                                  getGuestParticipant() : getOwnerParticipant());
                                proceedToNextStep();
                            }
                        });
                    });
                } else {
                    applyTtsLanguage(getCurrentParticipant().isOwner() ?
                      getGuestParticipant() : getOwnerParticipant());
                    proceedToNextStep();
                }
            } else {
                showError(null, R.string.tts_unavailable);
                setTtsReady(false);
                proceedToNextStep();
            }
        };

        // The init listener may run after this returns. It checks getTextToSpeech() for null
        // because onStop can shut down and clear the engine first.
        textToSpeech = new TextToSpeech(context, ttsInitListener);
        // Every finished or failed utterance advances the conversation through proceedToNextStep.
        // Only the opening phrase also switches the voice to the owner's language, so later
        // translations spoken to the owner use the owner's locale.
        UtteranceProgressListener speechProgress = new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // do nothing
            }

            @Override
            public void onDone(String utteranceId) {
                if (utteranceId.equals(firstPhraseUtteranceId)) {
                    applyTtsLanguage(getOwnerParticipant());
                }
                proceedToNextStep();
                Logger.debug(logTag, ">>>> TTS pronunciation finished");
            }

            @Override
            public void onError(String utteranceId) {
                Logger.error(logTag, ">>>> ERROR tts speech" + utteranceId);
                proceedToNextStep();
            }
        };
        getTextToSpeech().setOnUtteranceProgressListener(speechProgress);
    }

    /**
     * True when no switcher is bound or the phone output is selected; speakText then pauses the
     * recorder while speaking.
     */
    private boolean isNeedToMute() {
        Logger.debug(logTag, "isNeedToMute: " + audioSwitcherService.isPhoneSelected());
        return audioSwitcherService == null || audioSwitcherService.isPhoneSelected();
    }

    /**
     * Android API 21 added the speak overload that takes a Bundle and an utterance id; older
     * versions get the id through a String map.
     */
    private void speakText(String text, String utteranceId) {
        if (Build.VERSION.SDK_INT >= 21)
            speakTextModern(getTextToSpeech(), text, utteranceId);
        else
            speakTextLegacy(getTextToSpeech(), text, utteranceId);
    }

    @SuppressLint("NewApi")
    private void speakTextModern(TextToSpeech textToSpeechEngine, String text, String utteranceId) {
        // Untagged translations use the presenter's hashCode as their id. A decimal number string
        // never equals the opening phrase's id, so onDone does not switch the voice for them.
        if (utteranceId == null) {
            utteranceId = this.hashCode() + "";
        }
        if (textToSpeechEngine != null) {
            Logger.debug(logTag, " SpeakTextModernDevices(), text = " + text);
            setMuted(isNeedToMute());
            Bundle bundle = null;
            // When the switcher reports Bluetooth SCO is on, speech is played on the voice-call
            // stream instead of the default stream.
            if (audioSwitcherService.isBluetoothScoOn()) {
                bundle = new Bundle();
                bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_VOICE_CALL);
            }
            //                noinspection ResourceType
            textToSpeechEngine.speak(text, TextToSpeech.QUEUE_ADD, bundle, utteranceId);
        }
    }

    private void speakTextLegacy(TextToSpeech textToSpeechEngine, String text, String utteranceId) {
        if (utteranceId == null) {
            utteranceId = this.hashCode() + "";
        }
        // Before API 21 the utterance id travels in this options map; without it no progress
        // callbacks fire and the flow would not advance after speaking.
        HashMap<String, String> ttsOptions = new HashMap<String, String>();
        ttsOptions.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        if (textToSpeechEngine != null) {
            Logger.debug(logTag, " speakTextOldDevices(), text = " + text);
            setMuted(isNeedToMute());
            if (audioSwitcherService.isBluetoothScoOn()) {
                ttsOptions.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
            }
            //noinspection deprecation
            textToSpeechEngine.speak(text, TextToSpeech.QUEUE_ADD, ttsOptions);
        }
    }

    /**
     * Makes sure output points to the listener before speaking. When the owner is current and the
     * switch mode is 1, it calls setupAudioOutput(false), which asks for 2. When the guest is
     * current and the mode is 2, it asks for 1 via true. Any other mode completes with success as
     * it stands. With no switcher it reports failure, and the caller skips speaking.
     */
    private void ensureAudioOutput(ResultCallback<Void> callback) {
        if (audioSwitcherService != null) {
            if (getCurrentParticipant().isOwner()) {
                if (audioSwitcherService.getSwitchMode() == 1) {
                    setupAudioOutput(false, callback);
                } else {
                    callback.onComplete(true, null, null);
                }
            } 
            else {
                if (audioSwitcherService.getSwitchMode() == 2) {
                    setupAudioOutput(true, callback);
                } else {
                    callback.onComplete(true, null, null);
                }
            }
        } else {
            callback.onComplete(false, null, null);
        }
    }

    // SPEECH RECOGNITION

    private void onRecognizedText(String text) {
        if (view == null) { return; }    /*sometimes view became null and view.hideHintLayout() is npe*/

        view.hideHintLayout(); // hide progress bar
        // True means the owner spoke. This one flag is carried through display, translation
        // direction, speech and transcript storage.
        final boolean currentParticipantSpeak = getCurrentParticipant().equals(getOwnerParticipant());
        view.showPhrase(text, currentParticipantSpeak);// update UI, set name for owner or guest
        final long currentParticipantId = getCurrentParticipant().getUserId();

        // The original is saved first because its row id keys the translated transcript. A save
        // error is only printed, and translation is then skipped.
        disposables.add((
          saveMessage(currentParticipantId, text)
            .subscribe(
              rowIdMessage -> this.translateAndSpeak(text, rowIdMessage, currentParticipantSpeak),
              Throwable::printStackTrace)
        ));
    }

    /**
     * With translation off, the same text is shown on the other side and the turn advances.
     * Otherwise it translates from the speaker's to the listener's language on the executor.
     * Example: owner "en", guest "es", owner speaks: it requests en→es, displays it, speaks it if
     * the guest has TTS on, and stores it under the guest's id. Only a successful non-null
     * response is shown, spoken and stored.
     */
    private void translateAndSpeak(String text, long rowIdMessage, boolean currentParticipantSpeak) {
        if (!isTranslationEnabled()) {
            view.showPhraseForSide(text, currentParticipantSpeak);
            proceedToNextStep();
        } else {
            final String groupLang = (currentParticipantSpeak ? getGuestParticipant() :
              getOwnerParticipant()).getLanguageTranslate();
            final String oppositeGroupLang = (currentParticipantSpeak ? getOwnerParticipant() :
              getGuestParticipant()).getLanguageTranslate();
            final boolean currentFlagSpeak =
              (currentParticipantSpeak ? getGuestParticipant() : getOwnerParticipant()).isTTSEnable();

            ResultCallback<TranslationResponse> callback = (ok, t, response) -> {
                if (ok && response != null) {
                    String textTranslate = CommonHelper.joinTranslations(response);
                    runOnMainThread(() -> {
                        if (view == null) { return; }
                        view.showFinalPhrase(textTranslate, currentParticipantSpeak, currentFlagSpeak);
                        speakTranslatedText(textTranslate, groupLang);
                        // The transcript is stored under the listener's user id and linked to the
                        // original message row.
                        saveMessageRecord(rowIdMessage, currentParticipantSpeak ? getGuestParticipant().getUserId()
                          : getOwnerParticipant().getUserId(), textTranslate);
                    });
                }
            };

            runInBackground(() -> this.requestTranslation(oppositeGroupLang, groupLang, text, callback));
        }
    }

    /**
     * Whose TTS flag applies is decided by comparing languageCode with the owner's translate
     * language, so with equal languages the owner branch is taken. Paths that do not speak call
     * proceedToNextStep themselves. A spoken text advances later through the utterance listener's
     * onDone or onError.
     */
    private void speakTranslatedText(String text, String languageCode) {
        if (isTtsReady()) {
            if (languageCode.equals(getOwnerParticipant().getLanguageTranslate())) {
                if (getOwnerParticipant().isTTSEnable()) {
                    ensureAudioOutput((isSuccess, throwable, aVoid) -> {
                            if (isSuccess) {
                                speakText(text, null);
                            } else {
                                proceedToNextStep();
                            }
                        });
                } else {
                    Logger.debug(logTag, "TTS1 - Lang - " + languageCode +
                      " now disabled or turned off. Continue without TTS ");
                    proceedToNextStep();
                }
            } else {
                if (getGuestParticipant().isTTSEnable()) {
                    ensureAudioOutput((isSuccess, throwable, aVoid) -> {
                            if (isSuccess) {
                                speakText(text, null);
                            } else {
                                proceedToNextStep();
                            }
                        });
                } else {
                    Logger.debug(logTag, "TTS2 - Lang - " + languageCode +
                      " now disabled or turned off. Continue without TTS ");
                    proceedToNextStep();
                }
            }
        } else {
            proceedToNextStep();
            Logger.debug(logTag, "TTS is disabled. Continue without TTS ");
            // TTS не готов или отключен
        }
    }

    /**
     * Emits the new message's row id, which translateAndSpeak uses as the transcript key.
     */
    private Observable<Long> saveMessage(long userId, String message) {
        return dataRepository.insertMessage(new PhraseRecord(userId, roomId, message,
          CommonHelper.currentTimeGmt()));
    }

    private void saveMessageRecord(long messageId, long userId, String textTranslate) {
        dataRepository.insertTranscript(new TranscriptSegment(messageId, userId, textTranslate));
    }

    /**
     * Expects two participants: once the list is non-empty, index 1 is read as well. Whichever
     * entry isOwner becomes the owner (right) and the other the guest (left), and the guest
     * becomes the current speaker by default.
     */
    private void loadRoomParticipants(boolean needToCheckFirstPhrase) {
        disposables.add(dataRepository.loadParticipants(roomId)
          .subscribe(users -> {
              if (!users.isEmpty()) {
                  Participant rightUserParticipant = users.get(0).isOwner() ? users.get(0) : users.get(1);
                  Participant leftUserParticipant = users.get(0).isOwner() ? users.get(1) : users.get(0);
                  ownerParticipant = rightUserParticipant;
                  guestParticipant = leftUserParticipant;

                  // select left user for default
                  setCurrentParticipant(leftUserParticipant, leftUserParticipant.isTTSEnable(), null);
                  // Example: owner "en" and guest "en" give false, and recognized speech is
                  // mirrored without translation requests.
                  translationEnabled = !getOwnerParticipant().getLanguageTranslate()
                    .equals(getGuestParticipant().getLanguageTranslate());

                  view.setParticipantNames(ownerParticipant.getName(), guestParticipant.getName());

                  // true for a freshly created room, which goes straight to the first-phrase flow.
                  // An existing room shows its history, and its completion then triggers that
                  // flow.
                  if (needToCheckFirstPhrase) {
                      checkAndSayFirstPhrase();
                  } else {
                      loadRoomHistory();
                  }
              } else {
                  Logger.error(logTag, "Error while initing participants: list of users in db is null or empty, roomId = " + roomId);
                  // The -1 case gets its own message; otherwise the participants for an existing
                  // room are missing.
                  showError(roomId == -1 ? "Error, empty room_id" : "Error, please refill info", -1);
              }
          }, Throwable::printStackTrace));
    }

    /**
     * checkAndSayFirstPhrase runs only in the completion handler, so a load error leaves the
     * conversation waiting.
     */
    private void loadRoomHistory() {
        disposables.add(
          dataRepository.loadMessages(roomId).subscribe((List<PhraseRecord> records) -> {
              showHistory(records);
          }, Throwable::printStackTrace, () -> checkAndSayFirstPhrase()));
    }

    /**
     * Each record loads its translated transcript. The original and its translation are shown
     * together only when the transcript emits, so a record without one is not displayed. TTS
     * visibility uses the listener's flag, as in translateAndSpeak.
     */
    private void showHistory(List<PhraseRecord> records) {
        for (PhraseRecord record : records) {
            final boolean isOwnerMessage = getOwnerParticipant().getUserId() == record.getUserId();
            boolean isTtsEnabled = (isOwnerMessage ? getGuestParticipant() : getOwnerParticipant()).isTTSEnable();
            disposables.add(loadMessage(record.getRowId())
              .subscribe((TranscriptSegment messageRecord) -> {
                  view.showPhrase(record.getText(), isOwnerMessage);
                  view.showFinalPhrase(messageRecord.getText(), isOwnerMessage, isTtsEnabled);

              }, Throwable::printStackTrace));
        }
    }

    private Observable<TranscriptSegment> loadMessage(long id) {
        return dataRepository.loadMessageRoom(id);
    }

    // VOICE RECORDER

    private void startRecorder(ResultCallback<Boolean> callback) {
        // Replaces the recorder field outright; restartRecorder stops the old one first. The
        // callback is called only when the recorder reports a successful start.
        voiceRecorder = new VoiceRecorder(recorderCallback);
        voiceRecorder.start((result, throwable, aVoid) -> {
            Logger.debug(logTag, ">>>> VoiceRecorder started " + voiceRecorder.toString());
            if (callback != null && result) {
                callback.onComplete(true, null, null);
            }
        });
    }

    /**
     * Bridges recorder events to the speech service. Recognition starts with the recorder's sample
     * rate and the current speaker's language, audio chunks are forwarded, and the end of speech
     * stops recognition. Without a bound service these events are dropped.
     */
    private final VoiceRecorder.Listener recorderCallback = new VoiceRecorder.Listener() {
        @Override
        public void onSpeechStart() {
            if (speechService != null && voiceRecorder != null && getCurrentParticipant() != null) {
                Logger.debug(logTag, ">>>> Call start recognize from presenter, " +
                  "langCodeRecognizing=" + getCurrentParticipant().getLanguage());
                speechService.startRecognition(voiceRecorder.getSampleRate(),
                    getCurrentParticipant().getLanguage());
            }
        }

        @Override
        public void onAudio(byte[] buffer, int size) {
            if (speechService != null) {
                try {
                    speechService.sendAudio(buffer, size);
                } catch (IllegalStateException e) {
                    // A rejected chunk is only printed; recording continues.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSpeechEnd() {
            if (speechService != null && voiceRecorder != null) {
                Logger.debug(logTag, ">>>> Call finish recognize from presenter, " +
                  "voiceRecorder=" + voiceRecorder.toString());
                speechService.stopRecognition();
            }
        }
    };

    /**
     * The new recorder starts only after the old one reports a successful stop, so two recorders
     * do not run at once.
     */
    private void restartRecorder(ResultCallback<Boolean> callback) {
        if (voiceRecorder != null) {
            voiceRecorder.stopWithCallback((aBoolean, throwable, aVoid) -> {
                if (aBoolean) {
                    startRecorder(callback);
                }
            });
        } else {
            startRecorder(callback);
        }
    }

    /**
     * Runs on the executor, so it is ordered after background tasks that are already queued.
     */
    private void stopRecorder() {
        runInBackground(() -> {
            if (voiceRecorder != null) {
                voiceRecorder.stop();
                Logger.debug(logTag, ">>>> VoiceRecorder destroyed " + voiceRecorder.toString());
                voiceRecorder = null;// stop and remove
            }
        });
    }

    /**
     * Pauses or resumes the same recorder instead of recreating it; without a recorder this does
     * nothing.
     */
    private void setMuted(boolean mute) {
        if (voiceRecorder == null) { return; }
        if (mute) {
            Logger.debug(logTag, ">>>> recorder muted");
            voiceRecorder.pause();
        } else {
            Logger.debug(logTag, ">>>> recorder unmuted");
            voiceRecorder.resume();
        }
    }

    private void stopSpeaking() {
        if (getTextToSpeech() != null && getTextToSpeech().isSpeaking()) {
            getTextToSpeech().stop();
        }
    }

    // UI

    private void showError(String message, int text) {
        // Callers pass either a message with -1, or null with a string resource id; the view
        // decides which to show.
        runOnMainThread(() -> {
            if (view != null) {
                view.showToast(message, text);
            }
        });
    }

    /**
     * The handler is recreated on demand because onStop clears it.
     */
    private void runOnMainThread(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    private void runInBackground(Runnable runnable) {
        // A single worker thread runs tasks one after another in submission order. A long wait,
        // such as the translation latch, delays later recorder and TTS work.
        getExecutor().submit(runnable);
    }

    /**
     * Set and cleared by the switcher's connect and disconnect callbacks; several audio paths
     * check it for null before use.
     */
    private AudioSwitcherService audioSwitcherService;

    private AudioManager audioManager;

    /**
     * Sets the music stream, the one TTS uses by default, to three quarters of its maximum,
     * rounded up.
     */
    private void setStreamVolumeThreeQuarters() {
        int streamNumber = AudioManager.STREAM_MUSIC;
        int maxVolume = audioManager.getStreamMaxVolume(streamNumber);
        int threeQuartersVolume = (int) Math.ceil(maxVolume * 0.75);
        int flag = 1; // AudioManager.FLAG_SHOW_UI
        audioManager.setStreamVolume(streamNumber, threeQuartersVolume, flag);
    }

    /**
     * Handles volume keys itself on the music stream, one step per press, and returns true so the
     * key counts as consumed. Example: level 7 with volume down requests 6.
     */
    @Override
    public boolean onVolumeKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            view.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, 1);
            Logger.debug(logTag, "VOLUME DOWN");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            view.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 1);
            Logger.debug(logTag, "VOLUME UP");
            return true;
        }
        return false;
    }

    /**
     * Final results end the recorder's utterance so the next speech starts a new recognition. Only
     * non-empty final text is posted to onRecognizedText; interim results are discarded. On error
     * the utterance is also ended. Only an IOException carrying the access-token message mutes,
     * shuts down TTS and reports a credentials error.
     */
    private final SpeechService.RecognitionListener speechCallback = new SpeechService.RecognitionListener() {

        @Override
        public void onResult(String text, boolean isFinal) {
            if (isFinal && voiceRecorder != null) {
                voiceRecorder.endUtterance();
            }
            if (!TextUtils.isEmpty(text)) {
                runOnMainThread(() -> {
                    if (isFinal) {
                        onRecognizedText(text);
                    }
                });
            }
        }

        @Override
        public void onError(Throwable error) {
            if (voiceRecorder != null) {
                voiceRecorder.endUtterance();
            }
            if ((error instanceof IOException) && error.getMessage() != null
              && error.getMessage().contains("Error getting access token for service account")
              && view != null) {
                setMuted(true);
                runOnMainThread(() -> {
                    if (getTextToSpeech() != null) {
                        getTextToSpeech().stop();
                        getTextToSpeech().shutdown();
                    }
                    view.onCredentialsError();
                });
            }
        }
    };

    /**
     * Pausing stops speech, mutes the recorder and marks the view paused. Resuming clears that
     * state and reruns checkAndSayFirstPhrase, which rechecks TTS and unmutes through
     * startListening.
     */
    @Override
    public void setPaused(boolean isPause) {
        Logger.debug(logTag, "====================> TRY TO SET PAUSE = " + isPause);
        if (view == null) { return; }
        if (isPause) {
            stopSpeaking();
            setMuted(true);
            view.setPausedState(true);
        } else {
            view.setPausedState(false);
            checkAndSayFirstPhrase();
        }
    }

    /**
     * started is still true during the initial room load, so only later starts, such as returning
     * from onStop, rerun the decision flow.
     */
    @Override
    public void onStart() {
        if (!started) {
            checkAndSayFirstPhrase();
        }
        Logger.debug(logTag, "onStart()");
    }

    @Override
    public void onResume() {
        Logger.debug(logTag, "onResume(), presenter:" + toString());
    }


    @Override
    public void onPause() {
        Logger.debug(logTag, "onPause()");
    }

    /**
     * Unregisters from recognition and shuts down the engine. Clearing textToSpeech makes the next
     * checkAndSayFirstPhrase rerun the TTS data check. The recorder field is cleared before
     * stopping, so callbacks see no recorder. runInBackground just above guarantees an executor
     * exists for shutdown.
     */
    @Override
    public void onStop() {
        Logger.debug(logTag, "onStop(), presenter:" + toString());
        if (speechService != null) {
            speechService.stopRecognition();
            speechService.removeListener(speechCallback);
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        final VoiceRecorder stoppedRecorder = voiceRecorder;
        voiceRecorder = null;
        runInBackground(() -> {
            Logger.debug(logTag, ">>>> onStop(): stop voice recorder ");
            if (stoppedRecorder != null) {
                stoppedRecorder.stop();
            }
        });
        // Both are recreated lazily on next use; the old executor runs the stop task above and
        // then ends.
        executor.shutdown();
        mainHandler = null;
        executor = null;
    }


    @Override
    public void onDestroy() {
        // Lets the repository remove a room with no messages, drops all subscriptions, and clears
        // the view that posted UI tasks check before use.
        Logger.debug(logTag, "onDestroy()");
        dataRepository.deleteRoomIfEmpty(roomId);
        disposables.dispose();
        view = null;
    }

    /**
     * Posted to the main thread, so background callers can use it.
     */
    private void setLoading(final boolean isLoading) {
        runOnMainThread(() -> {
            if (view != null) {
                view.updateStateIndicators(isLoading);
            }
        });
    }

    // UTILS
    private void showInitProgress() {
        // Turns loading on and shows the info layout with the wait_init snackbar tagged "init"; it
        // calls the view directly.
        Logger.debug(logTag, "showInitProgress : start loading");
        setLoading(true);
        view.showInfoLayout();
        view.showSnackBar(
          R.string.wait_init,
          null,
          "",
          null,
          -1,
          null,
          "init"
        );
    }

    // GETTERS
    @Override
    public String getFirstPhrase() {
        return firstPhrase;
    }

    @Override
    public String getSecondPhrase() {
        return secondPhrase;
    }

    @Override
    public String getFirstPhraseTranslated() {
        return firstPhraseTranslated;
    }

    @Override
    public String getSecondPhraseTranslated() {
        return secondPhraseTranslated;
    }

    /**
     * Replays a phrase on request. True prepares the owner's language and route, false the
     * guest's, and only a successful route switch speaks. The text passes through
     * CommonHelper.substringAfterColon first.
     */
    @Override
    public void onSpeechResult(String text, boolean currentParticipantSpeak) {
        applyTtsLanguage(currentParticipantSpeak ? getOwnerParticipant() : getGuestParticipant());
        setupAudioOutput(
          currentParticipantSpeak,
          (isSuccess, throwable, aVoid) -> {
              if (isSuccess) {
                  speakText(CommonHelper.substringAfterColon(text), null);
              }
          }
        );
    }

    @Override
    public Participant getOwnerParticipant() {
        return ownerParticipant;
    }

    @Override
    public Participant getGuestParticipant() {
        return guestParticipant;
    }

    @Override
    public Participant getCurrentParticipant() {
        return currentParticipant;
    }

    /**
     * TTS has to be set up only when translation is enabled and at least one participant uses TTS.
     */
    private boolean needsTtsInstall() {
        return isTranslationEnabled() && !isTtsDisabled();
    }

    private boolean isTranslationEnabled() {
        return translationEnabled;
    }

    /**
     * True only when both participants have TTS off; a single enabled participant keeps TTS setup
     * running.
     */
    private boolean isTtsDisabled() {
        return !getOwnerParticipant().isTTSEnable() && !getGuestParticipant().isTTSEnable();
    }

    private void setTtsReady(boolean isTtsReady) {
        ttsReady = isTtsReady;
    }

    private TextToSpeech getTextToSpeech() {
        return textToSpeech;
    }

    private boolean isTtsReady() {
        return ttsReady;
    }

    private ExecutorService getExecutor() {
        // Created on first use and again after onStop clears it.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    private Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

}
