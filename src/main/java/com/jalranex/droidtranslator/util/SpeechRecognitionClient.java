/*
 * Sends one audio file to the Google Cloud Speech recognize call over a gRPC channel and reports
 * the first transcript through SpeechResultCallback. recognize() runs sendAudio on a single-thread
 * executor and waits for it; sendAudio decodes the file and issues an asynchronous request. The
 * StreamObserver built in the constructor receives the answer. Both a response and an error shut
 * down the channel and the executor, so each instance serves one recognition; createChannel
 * supplies a channel for a new instance.
 */
package com.jalranex.droidtranslator.util;

import com.google.cloud.speech.v1.RecognitionAudio;
import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.RecognizeRequest;
import com.google.cloud.speech.v1.RecognizeResponse;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary;
import com.jalranex.droidtranslator.xmpp.ConfigurationHelper;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Client for speech recognition of audio files over a gRPC channel
 */
public class SpeechRecognitionClient {

    /**
     * Single thread, so sendAudio runs off the caller's thread; it is shut down along with the
     * channel after the first result or error.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private LanguagesDictionary languagesDictionary;
    private SpeechResultCallback callback;

    private ManagedChannel channel;
    private AudioDecoder audioFile;
    private StreamObserver<RecognizeResponse> responseObserver;
    private SpeechGrpc.SpeechStub speechClient;
    private int sampleRate;
    private String languageCode;

    public SpeechRecognitionClient(ManagedChannel channel, int sampleRate, String languageCode,
                                    SpeechResultCallback callback) {
        this.channel = channel;
        this.sampleRate = sampleRate;
        this.languageCode = languageCode;
        this.callback = callback;
        languagesDictionary = LanguagesDictionary.getInstance(DROTRApp.getAppContext());
        speechClient = SpeechGrpc.newStub(channel);

        // Shared by the gRPC reply and by the local error paths in recognize and sendAudio, so
        // every outcome reaches the same callback and shutdown.
        responseObserver = new StreamObserver<RecognizeResponse>() {
            @Override
            public void onNext(RecognizeResponse response) {
                handleResponse(response);
            }

            @Override
            public void onError(Throwable t) {
                SpeechRecognitionClient.this.callback.onError(t);

                shutdownChannels();
            }

            // Nothing to do here: handleResponse has already delivered the result and shut down.
            @Override
            public void onCompleted() {
            }

            public void handleResponse(RecognizeResponse response) {
                // Stays null when the response has no results, and the callback then receives
                // null; otherwise only the first alternative of the first result is used.
                String result = null;
                if (response.getResultsCount() > 0) {
                    result = response.getResults(0).getAlternatives(0).getTranscript();
                }

                SpeechRecognitionClient.this.callback.onAudioRecognized(result);

                shutdownChannels();
            }

        };

    }

    /**
     * isShutdown is checked first, so a second call does nothing.
     */
    private void shutdownChannels() {
        if (channel != null && !channel.isShutdown()) {
            channel.shutdown();
        }

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    /**
     * Recognize file with given name
     *
     * @param file file name
     */
    public void recognize(String file) {
        // Blocks the caller until sendAudio returns or 60 seconds pass. sendAudio only sends the
        // request, so the reply arrives later on the observer. A timeout, interruption or task
        // failure is passed to onError.
        Future<?> recognitionFuture = executor.submit(() -> sendAudio(file));
        try {
            recognitionFuture.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            responseObserver.onError(e);
        }
    }

    private void sendAudio(String file) {
        byte[] data = null;
        try {
            // The whole file is decoded into one byte array; a read failure ends the attempt with
            // onError.
            audioFile = new AudioDecoder(file);
            data = audioFile.decodeAll();
        } catch (IOException e) {
            e.printStackTrace();
            responseObserver.onError(e);
            return;
        }

        if (data == null || audioFile == null) {
            responseObserver.onError(new IOException());
            return;
        }

        // Maps the app's language code to the tag sent to the service.
        String twoCharTag = languagesDictionary.getLanguagesExtendedTwoCharCode(languageCode);

        // Uses the decoder's sample rate unless it reports -1, in which case the constructor's
        // rate is used, e.g. 16000.
        RecognitionConfig config = RecognitionConfig.newBuilder().setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                .setSampleRateHertz(audioFile.getSampleRate() != -1 ? audioFile.getSampleRate() : sampleRate)
                .setLanguageCode(twoCharTag).build();

        com.google.protobuf.ByteString audioBytes = com.google.protobuf.ByteString.copyFrom(data);
        RecognitionAudio audio = RecognitionAudio.newBuilder().setContent(audioBytes).build();

        RecognizeRequest request = RecognizeRequest.newBuilder().setConfig(config).setAudio(audio).build();

        // Asynchronous call: it returns at once, and the reply or error goes to responseObserver.
        speechClient.recognize(request, responseObserver);

    }

    /**
     * Returns null if credentials.json cannot be opened from the assets; host and port come from
     * ConfigurationHelper, with speech.googleapis.com and 443 passed in.
     */
    public static ManagedChannel createChannel() {
        ManagedChannel channel = null;
        try {
            channel = SpeechStreamClient
                    .createChannel(ConfigurationHelper.backendHost("speech.googleapis.com"), ConfigurationHelper.backendPort(443, 2),
                            DROTRApp.getAppContext().getAssets().open("credentials.json"));

        } catch (IOException e) {
            e.printStackTrace();
        }

        return channel;
    }

    public interface SpeechResultCallback {
        void onAudioRecognized(String recognizedMessage);

        void onError(Throwable t);
    }

}
