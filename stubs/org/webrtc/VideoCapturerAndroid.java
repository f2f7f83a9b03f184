// Stand-in for WebRTC (org.webrtc, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc;

import java.util.Arrays;

/**
 * A camera capturer for one of the devices Camera1Enumerator lists. It keeps the capture format
 * and the current device; no frames are produced on a JVM.
 */
public class VideoCapturerAndroid implements CameraVideoCapturer {
    private final CameraEventsHandler eventsHandler;
    private volatile String deviceName;
    private volatile boolean capturing;
    private volatile int width;
    private volatile int height;
    private volatile int framerate;

    private VideoCapturerAndroid(String deviceName, CameraEventsHandler eventsHandler) {
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
    }

    /** Null when the named camera is not among the enumerated devices. */
    public static VideoCapturerAndroid create(String name, CameraEventsHandler eventsHandler) {
        String[] names = new Camera1Enumerator(false).getDeviceNames();
        if (name == null || name.isEmpty()) {
            return names.length == 0 ? null : new VideoCapturerAndroid(names[0], eventsHandler);
        }
        return Arrays.asList(names).contains(name) ? new VideoCapturerAndroid(name, eventsHandler) : null;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        capturing = false;
    }

    /** Moves to the next enumerated camera. */
    @Override
    public void switchCamera(CameraSwitchHandler switchHandler) {
        CameraEnumerator enumerator = new Camera1Enumerator(false);
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (switchHandler != null) switchHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        int next = (Arrays.asList(names).indexOf(deviceName) + 1) % names.length;
        deviceName = names[next];
        if (switchHandler != null) switchHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
    }

    @Override
    public void dispose() {
        capturing = false;
    }
}
