package com.jalranex.drotrlocal.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.jalranex.drotrlocal.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service that turns one utterance at a time into text with Android's SpeechRecognizer.
 * startRecognition opens an utterance in the given language, sendAudio hands it the recorder's
 * 16-bit mono PCM, and stopRecognition closes it. From API 33 the recognizer reads that audio
 * through a pipe; below, it records from the microphone itself and sendAudio has nothing to feed.
 * Partial and final texts, and errors, go to every listener.
 */
public class SpeechService extends Service {

    private final String logTag = getClass().getSimpleName();

    private final IBinder binder = new LocalBinder();

    private final List<RecognitionListener> listeners = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Writes to the pipe run here, so a recognizer that reads slowly never blocks the recorder.
     */
    private final ExecutorService audioWriter = Executors.newSingleThreadExecutor();

    private SpeechRecognizer recognizer;

    /**
     * The write end of the pipe the recognizer reads the current utterance from; null when no
     * utterance is open or below API 33.
     */
    private volatile OutputStream audioSink;

    public interface RecognitionListener {
        void onResult(String text, boolean isFinal);

        void onError(Throwable error);
    }

    /**
     * Only works with the binder from this service's onBind in the same process.
     */
    public static SpeechService fromBinder(IBinder binder) {
        return ((LocalBinder) binder).getService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        closeAudioSink();
        audioWriter.shutdownNow();
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        super.onDestroy();
    }

    public void addListener(RecognitionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(RecognitionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * May be called from any thread; the recognizer is driven on the main thread.
     */
    public void startRecognition(int sampleRate, String languageCode) {
        mainHandler.post(() -> {
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(this);
                recognizer.setRecognitionListener(recognitionListener);
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            if (Build.VERSION.SDK_INT >= 33) {
                try {
                    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                    intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0]);
                    intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
                    intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                    intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, sampleRate);
                    closeAudioSink();
                    audioSink = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
                } catch (IOException e) {
                    Logger.error(logTag, "No audio pipe, the recognizer records itself: " + e);
                }
            }
            recognizer.startListening(intent);
        });
    }

    /**
     * Copies the first size bytes, since the recorder reuses its buffer.
     */
    public void sendAudio(byte[] data, int size) {
        final OutputStream sink = audioSink;
        if (sink == null) {
            return;
        }
        final byte[] chunk = new byte[size];
        System.arraycopy(data, 0, chunk, 0, size);
        audioWriter.execute(() -> {
            try {
                sink.write(chunk);
            } catch (IOException e) {
                // The utterance was closed meanwhile; its remaining audio is dropped.
            }
        });
    }

    public void stopRecognition() {
        closeAudioSink();
        mainHandler.post(() -> {
            if (recognizer != null) {
                recognizer.stopListening();
            }
        });
    }

    private void closeAudioSink() {
        OutputStream sink = audioSink;
        audioSink = null;
        if (sink != null) {
            try {
                sink.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyResult(Bundle results, boolean isFinal) {
        ArrayList<String> texts = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String text = texts == null || texts.isEmpty() ? "" : texts.get(0);
        for (RecognitionListener listener : snapshotListeners()) {
            listener.onResult(text, isFinal);
        }
    }

    private List<RecognitionListener> snapshotListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    private final android.speech.RecognitionListener recognitionListener = new android.speech.RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            closeAudioSink();
            IOException exception = new IOException("Speech recognition error " + error);
            for (RecognitionListener listener : snapshotListeners()) {
                listener.onError(exception);
            }
        }

        @Override
        public void onResults(Bundle results) {
            closeAudioSink();
            notifyResult(results, true);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            notifyResult(partialResults, false);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };

    private class LocalBinder extends Binder {

        SpeechService getService() {
            return SpeechService.this;
        }
    }
}
