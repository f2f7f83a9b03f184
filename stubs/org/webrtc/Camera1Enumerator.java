// Stand-in for WebRTC (org.webrtc, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc;

import android.hardware.Camera;

/**
 * Lists the cameras that android.hardware.Camera reports (none on a plain JVM host unless the
 * platform says otherwise). Names have the form "Camera 0, Facing front, Orientation 270".
 */
public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        int count;
        try {
            count = Camera.getNumberOfCameras();
        } catch (RuntimeException | LinkageError e) {
            count = 0;
        }
        String[] names = new String[count];
        for (int index = 0; index < count; index++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
            names[index] = "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName != null && deviceName.contains(", Facing front,");
    }
}
