/* Plain stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar, never published to a registry): there is no player service, so no player ever initialises. */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    /** No YouTube player service on this device, and none the user could install from here. */
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return false;
    }

    /** A dialog only for a user-recoverable error; none is, so there is no dialog. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return null;
    }
}
