// Stand-in for WebRTC (org.webrtc, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc;

/** Connects a video track to a sink (Callbacks), such as a SurfaceViewRenderer. */
public class VideoRenderer {
    /** A sink for video frames; there are none on a JVM. */
    public interface Callbacks {
    }

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
