package com.jalranex.droidtranslator.util;

import com.google.a.a.a.c;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary;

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
     * The executor and channel are shut down after the first response or error, so an instance
     * handles one recognize call.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private LanguagesDictionary languagesDictionary;
    private SpeechResultCallback callback;

    private ManagedChannel channel;
    private AudioDecoder audioFile;
    private StreamObserver<com.google.a.a.a.i> responseObserver;
    private com.google.a.a.a.m.a_2 speechClient;
    private int sampleRate;
    private String languageCode;

    public SpeechRecognitionClient(ManagedChannel channel, int sampleRate, String languageCode,
                                    SpeechResultCallback callback) {
        this.channel = channel;
        this.sampleRate = sampleRate;
        this.languageCode = languageCode;
        this.callback = callback;
        languagesDictionary = LanguagesDictionary.getInstance(DROTRApp.getAppContext());
        speechClient = com.google.a.a.a.m.a(channel);

        // Every outcome, result or error, shuts the channel down after notifying the callback.
        responseObserver = new StreamObserver<com.google.a.a.a.i>() {
            @Override
            public void onNext(com.google.a.a.a.i response) {
                handleResponse(response);
            }

            @Override
            public void onError(Throwable t) {
                SpeechRecognitionClient.this.callback.onError(t);

                shutdownChannels();
            }

            @Override
            public void onCompleted() {
            }

            public void handleResponse(com.google.a.a.a.i response) {
                String result = null;
                // Only the first alternative of the first result is used. With no results, null is
                // passed to onAudioRecognized.
                if (response.a() > 0) {
                    result = response.a(0).a(0).a();
                }

                SpeechRecognitionClient.this.callback.onAudioRecognized(result);

                shutdownChannels();
            }

        };

    }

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
        // Blocks the calling thread for up to 60 seconds while audio is sent. The recognition
        // result arrives later through responseObserver.
        Future<?> recognitionFuture = executor.submit(() -> sendAudio(file));
        try {
            recognitionFuture.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            // Timeouts and send failures go to the same error path, which also shuts the channel
            // down.
            responseObserver.onError(e);
        }
    }

    private void sendAudio(String file) {
        byte[] data = null;
        try {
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

        String twoCharTag = languagesDictionary.getLanguagesExtendedTwoCharCode(languageCode);

        // Audio is sent as LINEAR16. The decoder's sample rate is used unless it is -1, in which
        // case the constructor's rate is used.
        com.google.a.a.a.e config = com.google.a.a.a.e.b().a(com.google.a.a.a.e.a_2.LINEAR16)
                .a(audioFile.getSampleRate() != -1 ? audioFile.getSampleRate() : sampleRate)
                .a(twoCharTag).e();

        com.google.protobuf.g audioBytes = com.google.protobuf.g.a(data);
        c audio = c.d().a(audioBytes).e();

        com.google.a.a.a.g request = com.google.a.a.a.g.d().a(config).a(audio).e();

        speechClient.a(request, responseObserver);

    }

    /**
     * Returns null if the credentials asset cannot be opened. Port 443 is the standard TLS port.
     */
    public static ManagedChannel createChannel() {
        ManagedChannel channel = null;
        try {
            channel = SpeechStreamClient
                    .createChannel("speech.googleapis.com", 443,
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
