/*
 * Shows a count on the launcher icon through ShortcutBadger, narrowing the long count to int.
 */
package com.jalranex.droidtranslator.util;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeHelper {
    public static void setBadgeCount(Context context, long count){
        ShortcutBadger.applyCount(context, (int) count);
    }
}
