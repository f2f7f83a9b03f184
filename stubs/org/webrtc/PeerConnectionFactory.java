// Stand-in for WebRTC (org.webrtc, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Makes peer connections, streams, sources and tracks. It owns one signalling thread on which
 * the callbacks of its connections run, one after another in the order they were raised.
 */
public class PeerConnectionFactory {
    private static volatile String fieldTrials = "";
    private static volatile boolean audioInitialized;
    private static volatile boolean videoInitialized;
    private static volatile boolean videoHwAcceleration;
    private static int factoryCount;

    private final ExecutorService signalingThread;
    private int connectionCount;
    private EglBase.Context localEglContext;
    private EglBase.Context remoteEglContext;

    public static void initializeFieldTrials(String fieldTrialsInitString) {
        fieldTrials = fieldTrialsInitString;
    }

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
                                                   boolean videoHwAccelerationEnabled) {
        audioInitialized = initializeAudio;
        videoInitialized = initializeVideo;
        videoHwAcceleration = videoHwAccelerationEnabled;
        return true;
    }

    public PeerConnectionFactory() {
        int number;
        synchronized (PeerConnectionFactory.class) {
            number = ++factoryCount;
        }
        signalingThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "signaling_thread-" + number);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Runs a callback on the signalling thread; dropped once the factory is disposed. */
    void post(Runnable callback) {
        try {
            signalingThread.execute(callback);
        } catch (RejectedExecutionException disposed) {
            // the factory is gone, as are its callbacks
        }
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
        this.localEglContext = localEglContext;
        this.remoteEglContext = remoteEglContext;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        int ordinal;
        synchronized (this) {
            ordinal = ++connectionCount;
        }
        return new PeerConnection(this, ordinal, rtcConfig.iceServers, observer);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    /** Callbacks already raised still run; later ones are dropped. */
    public void dispose() {
        signalingThread.shutdown();
    }
}
