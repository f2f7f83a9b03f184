package com.jalranex.droidtranslator.util;

import android.os.Build;

public final class NotificationUtils {

    private NotificationUtils() {
    }

    /**
     * Whether notifications should be marked public so they show in full on the lock screen.
     * Visibility exists from Android 5.0 (API 21) on.
     */
    public static boolean isPublicVisibilityRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
