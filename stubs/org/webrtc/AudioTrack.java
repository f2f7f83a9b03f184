// Stand-in for WebRTC (org.webrtc, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc;

/** An audio track; plays and records nothing. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
