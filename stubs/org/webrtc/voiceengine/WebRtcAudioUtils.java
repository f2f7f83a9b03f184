// Stand-in for WebRTC voice engine (org.webrtc.voiceengine, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc.voiceengine;

/** Audio processing switches and the default sample rate; kept, nothing processes audio on a JVM. */
public final class WebRtcAudioUtils {
    private static volatile boolean useWebRtcBasedAcousticEchoCanceler;
    private static volatile boolean useWebRtcBasedAutomaticGainControl;
    private static volatile boolean useWebRtcBasedNoiseSuppressor;
    private static volatile int defaultSampleRateHz = 16000;

    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        useWebRtcBasedAcousticEchoCanceler = enable;
    }

    public static void setWebRtcBasedAutomaticGainControl(boolean enable) {
        useWebRtcBasedAutomaticGainControl = enable;
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
        useWebRtcBasedNoiseSuppressor = enable;
    }

    public static void setDefaultSampleRateHz(int sampleRateHz) {
        defaultSampleRateHz = sampleRateHz;
    }
}
