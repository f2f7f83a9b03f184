// Stand-in for WebRTC (org.webrtc, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc;

/** A video source fed by a capturer (which may be null when there is no camera). */
public class VideoSource {
    private final VideoCapturer capturer;
    private volatile boolean disposed;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    public void dispose() {
        disposed = true;
    }
}
