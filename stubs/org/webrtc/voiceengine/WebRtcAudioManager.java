// Stand-in for WebRTC voice engine (org.webrtc.voiceengine, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc.voiceengine;

/** Audio device settings; only the OpenSL ES blacklist flag is set by the app. */
public class WebRtcAudioManager {
    private static volatile boolean blacklistDeviceForOpenSLESUsage;

    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
