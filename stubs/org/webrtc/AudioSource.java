// Stand-in for WebRTC (org.webrtc, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc;

/** An audio source made from constraints; nothing records on a JVM. */
public class AudioSource {
    private final MediaConstraints constraints;
    private volatile boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        disposed = true;
    }
}
