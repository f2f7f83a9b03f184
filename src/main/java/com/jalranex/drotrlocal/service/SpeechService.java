package com.jalranex.drotrlocal.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.jalranex.droidtranslator.util.SpeechStreamClient;
import com.jalranex.droidtranslator.xmpp.ConfigurationHelper;
import com.jalranex.drotrlocal.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

/**
 * Bound service that streams one utterance at a time to Cloud Speech (StreamingRecognize) through
 * the messenger's SpeechStreamClient, on one channel to speech.googleapis.com (or the drotr.backend
 * setting's host) with the service account of assets/credentials.json. startRecognition opens an
 * utterance in the given language, sendAudio streams the recorder's 16-bit mono PCM, and
 * stopRecognition closes it. The transcripts, each with whether it is final, and errors go to every
 * listener; a service account that gives no access token is reported as the IOException "Error
 * getting access token for service account: ...".
 */
public class SpeechService extends Service {

    private static final String TOKEN_ERROR = "Error getting access token for service account: ";

    private final String logTag = getClass().getSimpleName();

    private final IBinder binder = new LocalBinder();

    private final List<RecognitionListener> listeners = new ArrayList<>();

    /**
     * Made at the first utterance; null until the credentials could be read.
     */
    private ManagedChannel channel;

    private volatile SpeechStreamClient client;

    private int clientSampleRate;

    private volatile String languageCode;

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
        stopRecognition();
        if (channel != null) {
            channel.shutdown();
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
     * May be called from any thread; the stream itself opens with the utterance's first audio.
     */
    public synchronized void startRecognition(int sampleRate, String languageCode) {
        this.languageCode = languageCode;
        if (channel == null) {
            try {
                channel = SpeechStreamClient.createChannel(ConfigurationHelper.backendHost("speech.googleapis.com"),
                        ConfigurationHelper.backendPort(443, 2), getAssets().open("credentials.json"));
            } catch (IOException e) {
                notifyError(new IOException(TOKEN_ERROR + e.getMessage(), e));
                return;
            }
        }
        if (client == null || clientSampleRate != sampleRate) {
            client = new SpeechStreamClient(channel, sampleRate, responseObserver);
            clientSampleRate = sampleRate;
        }
    }

    /**
     * The client copies the first size bytes at once, so the recorder may reuse its buffer.
     */
    public void sendAudio(byte[] data, int size) {
        SpeechStreamClient current = client;
        if (current == null) {
            return;
        }
        try {
            current.sendAudio(data, size, languageCode);
        } catch (IOException | InterruptedException e) {
            Logger.error(logTag, "Audio dropped: " + e);
        }
    }

    /**
     * Half-closes the utterance's stream; Cloud Speech then sends its final result.
     */
    public void stopRecognition() {
        SpeechStreamClient current = client;
        if (current != null) {
            current.finishStream();
        }
    }

    private void notifyError(Throwable error) {
        for (RecognitionListener listener : snapshotListeners()) {
            listener.onError(error);
        }
    }

    private List<RecognitionListener> snapshotListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    private final StreamObserver<StreamingRecognizeResponse> responseObserver = new StreamObserver<StreamingRecognizeResponse>() {
        @Override
        public void onNext(StreamingRecognizeResponse response) {
            for (StreamingRecognitionResult result : response.getResultsList()) {
                if (result.getAlternativesCount() > 0) {
                    String text = result.getAlternatives(0).getTranscript();
                    for (RecognitionListener listener : snapshotListeners()) {
                        listener.onResult(text, result.getIsFinal());
                    }
                }
            }
        }

        @Override
        public void onError(Throwable t) {
            // The next audio opens a new stream.
            stopRecognition();
            // A failed token request reaches gRPC's call as the cause of its status.
            notifyError(t.getCause() instanceof IOException ? t.getCause() : t);
        }

        @Override
        public void onCompleted() {
        }
    };

    private class LocalBinder extends Binder {

        SpeechService getService() {
            return SpeechService.this;
        }
    }
}
