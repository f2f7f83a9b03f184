// Stand-in for WebRTC (org.webrtc, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc;

/** A data channel; the app only names the type in PeerConnection.Observer.onDataChannel. */
public class DataChannel {
}
