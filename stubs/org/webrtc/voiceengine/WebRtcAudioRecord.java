// Stand-in for WebRTC voice engine (org.webrtc.voiceengine, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc.voiceengine;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The recorder of the fork, which hands each recorded buffer to its listeners. Each listener is
 * kept once, however often it is added; nothing records on a JVM, so none is called.
 */
public class WebRtcAudioRecord {
    /** Receives each recorded buffer of 16-bit PCM samples. */
    public interface AudioListener {
        void onData(short[] data);
    }

    private static final CopyOnWriteArrayList<AudioListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(AudioListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeAllListeners() {
        listeners.clear();
    }
}
