package com.jalranex.droidtranslator.util;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.jalranex.droidtranslator.DROTRApp;

/**
 * Checks whether a permission is granted; before Android M every permission counts as granted.
 */

public class PermissionChecker {

    /**
     * Below Android M (API 23) permissions are granted at install, so this returns true without
     * checking.
     */
    public static boolean hasPermission(final String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(DROTRApp.getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

}
