/*
 * Started service that speaks message text through Android TextToSpeech. It is driven by intents
 * from the three static factories, which set an activation flag, a language or the text to speak.
 * onCreate creates the engine and a serial executor. onInit queues the language setup and the
 * progress listener on that executor, and later language changes and speak requests go through the
 * same executor, so they run one at a time in the order received. Results are posted on the
 * default EventBus as InitEvent, SpeechStartEvent and SpeechDoneEvent.
 */
package com.jalranex.droidtranslator.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.jalranex.droidtranslator.util.executor.ExecutorFactory;
import com.jalranex.droidtranslator.util.executor.SerialExecutor;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class SpeechSynthesizerService extends Service implements TextToSpeech.OnInitListener {

    private static final String SPEECH_LOG_TAG = SpeechSynthesizerService.class.getSimpleName();
    private TextToSpeech tts;
    private Locale locale;
    private SerialExecutor executor = null;
    private String language = null;
    /**
     * Set only after the engine initialized and the language was applied; speak tasks check it
     * before calling speak.
     */
    private volatile boolean ready = false;
    /**
     * Changed only in onStartCommand; while it is false, text intents are ignored.
     */
    private boolean activated = false;

    @Override
    public void onCreate() {
        // The engine initializes asynchronously and reports back through onInit on this service.
        tts = new TextToSpeech(this, this); // Создаем класс синтезатора.
        executor = ExecutorFactory.createSerialExecutor();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // 0 is the value of TextToSpeech.SUCCESS, so this checks engine initialization rather than
        // language availability.
        final int TTS_LANG_AVAILABLE = 0;
        if (status == TTS_LANG_AVAILABLE) {
            // On failure nothing is queued, so ready stays false.
            executor.execute(() -> {
                applyLanguage();
                ready = true;
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        EventBus.getDefault().post(new SpeechStartEvent());
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        EventBus.getDefault().post(new SpeechDoneEvent());
                    }

                    @Override
                    public void onError(String utteranceId) {
                        EventBus.getDefault().post(new SpeechDoneEvent());
                    }
                });
            });
        }

        // Posted on success and on failure, carrying which of the two happened.
        EventBus.getDefault().post(new InitEvent(status == TTS_LANG_AVAILABLE));
    }

    private void applyLanguage() {
        // While no language has been set, the engine keeps its default voice.
        if (language != null) {
            // "en-en" in any letter case, e.g. "EN-en", maps to Locale.US. Any other string
            // becomes the language part of a Locale as is, so "de" gives German.
            if (language.toLowerCase().equals("en-en"))
                locale = Locale.US;
            else
                locale = new Locale(language);
            // The result is only logged; an unsupported language does not stop later speak calls.
            int res = tts.setLanguage(locale);
            switch (res) {
                case TextToSpeech.LANG_AVAILABLE:
                    Log.d(SPEECH_LOG_TAG, "LANG_AVAILABLE");
                    break;
                case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                    Log.d(SPEECH_LOG_TAG, "LANG_COUNTRY_AVAILABLE");
                    break;
                case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                    Log.d(SPEECH_LOG_TAG, "LANG_COUNTRY_VAR_AVAILABLE");
                    break;
                case TextToSpeech.LANG_MISSING_DATA:
                    Log.d(SPEECH_LOG_TAG, "LANG_MISSING_DATA");
                    break;
                case TextToSpeech.LANG_NOT_SUPPORTED:
                    Log.d(SPEECH_LOG_TAG, "LANG_NOT_SUPPORTED");
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Activation is read before the text check below, so a single intent carrying both a
            // true flag and text is spoken.
            if (intent.getExtras() != null && intent.hasExtra("SYNTHESIZER_ACTIVATION_INTENT_KEY"))
                activated = intent.getExtras().getBoolean("SYNTHESIZER_ACTIVATION_INTENT_KEY");
            if (intent.hasExtra("SYNTHESIZER_LANGUAGE_INTENT_KEY")) {
                executor.execute(() -> {
                    // Extras are read inside the queued task, so the new language takes effect
                    // before any text queued after it.
                    language = (String) intent.getExtras().get("SYNTHESIZER_LANGUAGE_INTENT_KEY");
                    applyLanguage();
                });
            }
            if (intent.hasExtra("SYNTHESIZE_MESSAGE_TEXT_INTENT_KEY") && activated) {
                final String text = (String) intent.getExtras().get("SYNTHESIZE_MESSAGE_TEXT_INTENT_KEY");
                // The literal texts "Call" and "File" are never spoken; activation and language
                // extras in the same intent have already been handled.
                if ("Call".equals(text) || "File".equals(text))
                    return super.onStartCommand(intent, flags, startId);

                HashMap<String, String> myHashAlarm = new HashMap<>();
                myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                        UUID.randomUUID().toString());
                executor.execute(() -> {
                    HashMap<String, String> myHashAlarmm = new HashMap<>();
                    AudioManager audioManager =
                            (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Speech plays on the voice-call stream at that stream's current level, so
                    // level 3 of a maximum 5 gives volume "0.6".
                    myHashAlarmm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
                    myHashAlarmm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UUID.randomUUID().toString());
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    float curVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) / (float) maxVolume;
                    myHashAlarmm.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(curVolume));
                    while (!ready) ;//waiting for initialization. //TODO redesign with callback.
                    // QUEUE_FLUSH drops whatever the engine is still playing or holding, so the
                    // newest message interrupts the previous one.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarmm);
                });
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each factory puts one extra, under the key that onStartCommand reads.
     */
    public static Intent createActivationIntent(Context ctx, boolean activation) {
        Intent ret = new Intent(ctx, SpeechSynthesizerService.class);
        ret.putExtra("SYNTHESIZER_ACTIVATION_INTENT_KEY", activation);
        return ret;
    }

    public static Intent createLanguageIntent(Context ctx, String language) {
        Intent ret = new Intent(ctx, SpeechSynthesizerService.class);
        ret.putExtra("SYNTHESIZER_LANGUAGE_INTENT_KEY", language);
        return ret;
    }

    public static Intent createSynthesizeIntent(Context ctx, String message) {
        Intent ret = new Intent(ctx, SpeechSynthesizerService.class);
        ret.putExtra("SYNTHESIZE_MESSAGE_TEXT_INTENT_KEY", message);
        return ret;
    }

    public static class SpeechDoneEvent {
    }

    public static class SpeechStartEvent {
    }

    public static class InitEvent {
        InitEvent(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        private boolean success;
    }

}
