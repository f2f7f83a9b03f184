package com.jalranex.droidtranslator.util;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.MethodDescriptor;
import io.grpc.auth.MoreCallCredentials;
import io.grpc.stub.StreamObserver;

/**
 * Streaming speech recognition (Cloud Speech v1 StreamingRecognize) of raw LINEAR16 audio. The
 * first sendAudio opens a stream (its first request carries the config: single utterance, final
 * results only), the following ones add audio; finishStream closes it, and the next sendAudio opens
 * a new one. Responses go to the observer given to the constructor.
 */
public class SpeechStreamClient {

    private static final List<String> OAUTH2_SCOPES =
            Collections.singletonList("https://www.googleapis.com/auth/cloud-platform");

    private final ManagedChannel channel;
    private final SpeechGrpc.SpeechStub speechClient;
    private final int sampleRate;
    private final StreamObserver<StreamingRecognizeResponse> responseObserver;
    private StreamObserver<StreamingRecognizeRequest> requestObserver;

    public SpeechStreamClient(ManagedChannel channel, int sampleRate,
                              StreamObserver<StreamingRecognizeResponse> responseObserver) {
        this.channel = channel;
        this.sampleRate = sampleRate;
        this.responseObserver = responseObserver;
        speechClient = SpeechGrpc.newStub(channel);
    }

    /**
     * A channel to the speech service. Over TLS every call carries the service account's OAuth2
     * token (the credentials JSON); a loopback host (a local stand-in) gets a plaintext channel
     * without credentials.
     */
    public static ManagedChannel createChannel(String host, int port, InputStream credentials) throws IOException {
        ManagedChannelBuilder<?> builder = ManagedChannelBuilder.forAddress(host, port);
        if (isLoopback(host)) {
            return builder.usePlaintext().build();
        }
        GoogleCredentials googleCredentials = GoogleCredentials.fromStream(credentials).createScoped(OAUTH2_SCOPES);
        return builder.useTransportSecurity()
                .intercept(new ClientInterceptor() {
                    @Override
                    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
                            MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
                        return next.newCall(method, callOptions.withCallCredentials(MoreCallCredentials.from(googleCredentials)));
                    }
                })
                .build();
    }

    private static boolean isLoopback(String host) {
        return "localhost".equalsIgnoreCase(host) || host.startsWith("127.") || "::1".equals(host);
    }

    /**
     * Sends size bytes of the audio, recognised in the language (a BCP-47 code, e.g. "en-US"),
     * opening a stream first when none is open.
     */
    public synchronized void sendAudio(byte[] data, int size, String languageCode) throws IOException, InterruptedException {
        if (channel.isShutdown()) {
            throw new IOException("channel is shut down");
        }
        if (requestObserver == null) {
            requestObserver = speechClient.streamingRecognize(responseObserver);
            RecognitionConfig config = RecognitionConfig.newBuilder()
                    .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                    .setSampleRateHertz(sampleRate)
                    .setLanguageCode(languageCode)
                    .build();
            StreamingRecognitionConfig streamingConfig = StreamingRecognitionConfig.newBuilder()
                    .setConfig(config)
                    .setInterimResults(false)
                    .setSingleUtterance(true)
                    .build();
            requestObserver.onNext(StreamingRecognizeRequest.newBuilder().setStreamingConfig(streamingConfig).build());
        }
        requestObserver.onNext(StreamingRecognizeRequest.newBuilder()
                .setAudioContent(ByteString.copyFrom(data, 0, size))
                .build());
    }

    /** Ends the open stream (the service then sends its last results); no-op when none is open. */
    public synchronized void finishStream() {
        if (requestObserver != null) {
            requestObserver.onCompleted();
            requestObserver = null;
        }
    }

    /** Ends the stream and shuts the channel down, waiting up to 5 s for calls in flight. */
    public void shutdown() throws InterruptedException {
        finishStream();
        channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
    }
}
