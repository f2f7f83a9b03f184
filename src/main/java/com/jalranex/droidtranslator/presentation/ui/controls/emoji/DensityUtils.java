/*
 * Converts dp values to pixels from the screen density, and hands text to the EmojiManager
 * singleton for emoji replacement.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.regex.Pattern;

final class DensityUtils {

    /**
     * Scales by densityDpi over the 160 dpi baseline, so on a 320 dpi screen 10 dp becomes 20 px.
     */
    public static float dpToPx(float dp, Context context){
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    private static Pattern skinTonePattern = Pattern.compile("(\uD83C\uDFFB|\uD83C\uDFFC|\uD83C\uDFFD|\uD83C\uDFFE|\uD83C\uDFFF)");

    public static CharSequence replaceEmojis(Context context, CharSequence text) {
        return EmojiManager.getInstance().replaceEmojis(text);
    }
}
