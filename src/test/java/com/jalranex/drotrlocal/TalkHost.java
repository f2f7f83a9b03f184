package com.jalranex.drotrlocal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.jalranex.drotrlocal.data.DialogsRepository;
import com.jalranex.drotrlocal.helper.TranslationApi;
import com.jalranex.drotrlocal.logging.PriorityMode;
import com.jalranex.drotrlocal.service.AudioSwitcherService;
import com.jalranex.drotrlocal.service.SpeechService;
import com.jalranex.drotrlocal.translate.RetrofitClient;
import com.jalranex.drotrlocal.ui.activity.ConversationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.reactivex.Observable;

/**
 * The device around the face-to-face translator's conversation screen: the two speakers set up as the setup screens
 * save them, a TTS engine with English and Spanish voices, the bound services, a microphone that hears speech when
 * the test speaks, and Android's recognizer (Robolectric's shadow) that hears the phrase.
 */
final class TalkHost {

    static final String OWNER = "Anna";
    static final String GUEST = "Pablo";

    /** The microphone: loud samples while someone speaks, silence otherwise. */
    private static volatile boolean speaking;

    private TalkHost() {
    }

    /** What the setup screens leave behind (ConversationPresenter2 saves both speakers and the TTS switches). */
    static void setUpDevice() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        DialogsRepository repository = DialogsRepository.instance();
        repository.init(app);
        repository.saveDialog(OWNER, "en-US", true);
        repository.saveDialog(GUEST, "es-ES", false);
        await(() -> valueOf(repository.loadDialogPair()) != null);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("SP_OWNER_TTS", true).putBoolean("SP_GUEST_TTS", true).commit();

        PackageInfo tts = new PackageInfo();
        tts.packageName = "com.google.android.tts";
        shadowOf(app.getPackageManager()).installPackage(tts);
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-US"));
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("es-ES"));

        speaking = false;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                Arrays.fill(data, offset, offset + size, speaking ? (byte) 0x30 : 0);
                return size;
            }
        });

        bind(app, SpeechService.class);
        bind(app, AudioSwitcherService.class);
    }

    /**
     * Points the translator's Translate client at another backend URL, as a new process started with that setting
     * would (RetrofitClient and TranslationApi build their client once per process).
     */
    static void useBackend(String url) throws ReflectiveOperationException {
        System.setProperty("drotr.backend", url);
        resetStatic(RetrofitClient.class, "retrofit");
        resetStatic(TranslationApi.class, "service");
    }

    private static void bind(Application app, Class<? extends android.app.Service> service) {
        android.app.Service created = Robolectric.buildService(service).create().get();
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), created.onBind(intent));
    }

    /** Opens the conversation as ChooseLanguageActivity/DialogsActivity do, and answers the TTS data check. */
    static ActivityController<ConversationActivity> open(PriorityMode mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        intent.putExtra("ConversationModeKey", mode);
        TextToSpeech previousTts = tts();
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        ShadowActivity activity = shadowOf(controller.get());
        AtomicReference<ShadowActivity.IntentForResult> check = new AtomicReference<>();
        await(() -> {
            check.set(activity.getNextStartedActivityForResult());
            return check.get() != null;
        });
        if (!TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(check.get().intent.getAction())) {
            throw new AssertionError("expected the TTS data check, got " + check.get().intent);
        }
        activity.receiveResult(check.get().intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        // The engine binds (the shadow leaves onInit to the test), the start phrase is spoken in the guest's
        // language, then the guest is listened to.
        await(() -> tts() != null && tts() != previousTts);
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        await(() -> !shadowOf(tts()).getSpokenTextList().isEmpty());
        idle();
        return controller;
    }

    /** The side being listened to says the phrase; returns the language the recognizer was asked to hear. */
    static String says(String phrase) {
        String language = hearSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle();
        return language;
    }

    /** The microphone hears speech until the app opens a recognition; returns the language it listens for. */
    static String hearSpeech() {
        Intent before = recognizerIntent();
        speaking = true;
        await(() -> recognizerIntent() != null && recognizerIntent() != before);
        speaking = false;
        idle();
        return recognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
    }

    private static Intent recognizerIntent() {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        return recognizer == null ? null : shadowOf(recognizer).getLastRecognizerIntent();
    }

    static TextToSpeech tts() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    static void close(ActivityController<ConversationActivity> controller) {
        controller.pause().stop().destroy();
        speaking = false;
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The first value of one of the repository's observables (delivered on the main thread); null on an error. */
    static <T> T valueOf(Observable<T> observable) {
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        observable.take(1).subscribe(value::set, error::set);
        await(() -> value.get() != null || error.get() != null);
        return value.get();
    }

    private static void resetStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
