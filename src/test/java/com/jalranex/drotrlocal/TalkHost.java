package com.jalranex.drotrlocal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.reactivex.Observable;

/**
 * The device around the face-to-face translator's conversation screen: the two speakers set up as the setup screens
 * save them, a TTS engine with English and Spanish voices, the bound services (the app's SpeechService streams to the
 * stand-in backend's Cloud Speech), and a microphone that hears what the test speaks, in real time.
 */
final class TalkHost {

    static final String OWNER = "Anna";
    static final String GUEST = "Pablo";

    /** The rate the app's recorder asks for first (16-bit mono PCM). */
    private static final int SAMPLE_RATE = 16000;

    /** The microphone: what is left of the phrase being spoken; silence after it. */
    private static volatile ByteBuffer phrase;

    /** The final transcripts the app's SpeechService got from Cloud Speech. */
    private static final List<String> transcripts = new CopyOnWriteArrayList<>();

    private TalkHost() {
    }

    /** What the setup screens leave behind (ConversationSetupPresenter saves both speakers and the TTS switches). */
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

        phrase = ByteBuffer.allocate(0);
        transcripts.clear();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // A microphone delivers its samples as they are spoken.
                try {
                    Thread.sleep(size * 1000L / (2 * SAMPLE_RATE));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ByteBuffer speech = phrase;
                int spoken = Math.min(size, speech.remaining());
                speech.get(data, offset, spoken);
                Arrays.fill(data, offset + spoken, offset + size, (byte) 0);
                return size;
            }
        });

        SpeechService.fromBinder(bind(app, SpeechService.class)).addListener(new SpeechService.RecognitionListener() {
            @Override
            public void onResult(String text, boolean isFinal) {
                if (isFinal) {
                    transcripts.add(text);
                }
            }

            @Override
            public void onError(Throwable error) {
            }
        });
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

    private static IBinder bind(Application app, Class<? extends android.app.Service> service) {
        android.app.Service created = Robolectric.buildService(service).create().get();
        Intent intent = new Intent(app, service);
        IBinder binder = created.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        return binder;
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

    /**
     * The side being listened to says a phrase (see {@link #speak}); returns the final transcript Cloud Speech gave the
     * app for it, once the recorder has heard the silence after it.
     */
    static String says(int loudness) {
        int heard = transcripts.size();
        speak(loudness);
        await(() -> transcripts.size() > heard);
        idle();
        return transcripts.get(heard);
    }

    /** The microphone hears 0.6 s of a 200 Hz tone, loudness percent of full scale at its peak, then silence. */
    static void speak(int loudness) {
        short amplitude = (short) (32768 * loudness / 100);
        ByteBuffer pcm = ByteBuffer.allocate(SAMPLE_RATE * 6 / 10 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) {
            pcm.putShort(i / 40 % 2 == 0 ? amplitude : (short) -amplitude);
        }
        pcm.flip();
        phrase = pcm;
    }

    static TextToSpeech tts() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    static void close(ActivityController<ConversationActivity> controller) {
        controller.pause().stop().destroy();
        phrase = ByteBuffer.allocate(0);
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
