package stub.backend;

import com.google.cloud.speech.v1.LongRunningRecognizeRequest;
import com.google.cloud.speech.v1.LongRunningRecognizeResponse;
import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.RecognizeRequest;
import com.google.cloud.speech.v1.RecognizeResponse;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.SpeechRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.longrunning.Operation;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.UUID;

/**
 * A stand-in for Google Cloud Speech v1 over gRPC (plaintext, loopback). No served package recognizes speech: the
 * "transcript" describes the audio it was given (length, loudness, language asked for), so it follows the input.
 * LINEAR16 (16-bit little-endian PCM) is assumed, as the app records.
 */
public class SpeechService extends SpeechGrpc.SpeechImplBase {
    private Server server;

    public void start(int port) throws java.io.IOException {
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port)).addService(this).build().start();
    }

    public void stop() {
        if (server != null) server.shutdownNow();
    }

    /** Below this loudness (RMS, share of full scale) audio is a pause, not speech. */
    static final double QUIET = 0.01;
    /** The pause after speech that ends a single utterance. */
    static final double PAUSE_SECONDS = 0.5;

    /** RMS of the samples, as a share of full scale. */
    static double loudness(ByteString audio) {
        byte[] pcm = audio.toByteArray();
        double sum = 0;
        for (int i = 0; i < pcm.length / 2; i++) {
            int s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (double) s * s;
        }
        return pcm.length < 2 ? 0 : Math.sqrt(sum / (pcm.length / 2)) / 32768.0;
    }

    /** What the stand-in "heard": a description computed from the samples. */
    static String describe(ByteString audio, RecognitionConfig config) {
        int rate = config.getSampleRateHertz() > 0 ? config.getSampleRateHertz() : 16000;
        byte[] pcm = audio.toByteArray();
        int samples = pcm.length / 2;
        int peak = 0;
        int crossings = 0;
        int previous = 0;
        for (int i = 0; i < samples; i++) {
            int s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            peak = Math.max(peak, Math.abs(s));
            if (i > 0 && (s >= 0) != (previous >= 0)) crossings++;
            previous = s;
        }
        double seconds = samples / (double) rate;
        double rms = loudness(audio);
        double pitch = seconds == 0 ? 0 : crossings / 2.0 / seconds;
        String language = config.getLanguageCode().isEmpty() ? "und" : config.getLanguageCode();
        return String.format(Locale.ROOT, "%s speech of %.2f s, loudness %.0f%%, peak %.0f%%, around %.0f Hz",
                language, seconds, rms * 100, peak / 327.68, pitch);
    }

    private static SpeechRecognitionAlternative alternative(ByteString audio, RecognitionConfig config) {
        return SpeechRecognitionAlternative.newBuilder().setTranscript(describe(audio, config)).setConfidence(0.5f).build();
    }

    @Override
    public void recognize(RecognizeRequest request, StreamObserver<RecognizeResponse> responseObserver) {
        Backend.log("speech recognize: " + request.getAudio().getContent().size() + " bytes");
        responseObserver.onNext(RecognizeResponse.newBuilder()
                .addResults(SpeechRecognitionResult.newBuilder()
                        .addAlternatives(alternative(request.getAudio().getContent(), request.getConfig())))
                .build());
        responseObserver.onCompleted();
    }

    @Override
    public void longRunningRecognize(LongRunningRecognizeRequest request, StreamObserver<Operation> responseObserver) {
        LongRunningRecognizeResponse result = LongRunningRecognizeResponse.newBuilder()
                .addResults(SpeechRecognitionResult.newBuilder()
                        .addAlternatives(alternative(request.getAudio().getContent(), request.getConfig())))
                .build();
        responseObserver.onNext(Operation.newBuilder().setName(UUID.randomUUID().toString()).setDone(true)
                .setResponse(Any.pack(result)).build());
        responseObserver.onCompleted();
    }

    /**
     * An interim result for each audio chunk (on the audio so far), a final one when the client half-closes. With
     * single_utterance, a pause of {@link #PAUSE_SECONDS} after speech ends the utterance: END_OF_SINGLE_UTTERANCE,
     * and later audio is not heard. A stream in which nothing was heard above {@link #QUIET} ends with no result.
     */
    @Override
    public StreamObserver<StreamingRecognizeRequest> streamingRecognize(
            final StreamObserver<StreamingRecognizeResponse> responseObserver) {
        return new StreamObserver<StreamingRecognizeRequest>() {
            private RecognitionConfig config = RecognitionConfig.getDefaultInstance();
            private boolean interim;
            private boolean singleUtterance;
            private boolean heard;
            private boolean ended;
            private double paused;
            private final ByteArrayOutputStream audio = new ByteArrayOutputStream();

            public void onNext(StreamingRecognizeRequest request) {
                if (request.hasStreamingConfig()) {
                    config = request.getStreamingConfig().getConfig();
                    interim = request.getStreamingConfig().getInterimResults();
                    singleUtterance = request.getStreamingConfig().getSingleUtterance();
                    Backend.log("speech stream opened: " + config.getLanguageCode());
                    return;
                }
                if (ended) return;
                ByteString chunk = request.getAudioContent();
                audio.write(chunk.toByteArray(), 0, chunk.size());
                if (interim) send(false);
                if (loudness(chunk) >= QUIET) {
                    heard = true;
                    paused = 0;
                } else {
                    paused += chunk.size() / 2.0 / (config.getSampleRateHertz() > 0 ? config.getSampleRateHertz() : 16000);
                }
                if (singleUtterance && heard && paused >= PAUSE_SECONDS) {
                    ended = true;
                    responseObserver.onNext(StreamingRecognizeResponse.newBuilder()
                            .setSpeechEventType(StreamingRecognizeResponse.SpeechEventType.END_OF_SINGLE_UTTERANCE).build());
                }
            }

            public void onError(Throwable t) {
                Backend.log("speech stream failed: " + t);
            }

            public void onCompleted() {
                if (heard) send(true);
                responseObserver.onCompleted();
            }

            private void send(boolean isFinal) {
                responseObserver.onNext(StreamingRecognizeResponse.newBuilder()
                        .addResults(StreamingRecognitionResult.newBuilder().setIsFinal(isFinal)
                                .setStability(isFinal ? 1f : 0.5f)
                                .addAlternatives(alternative(ByteString.copyFrom(audio.toByteArray()), config)))
                        .build());
            }
        };
    }
}
