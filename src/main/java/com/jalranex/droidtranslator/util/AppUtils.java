package com.jalranex.droidtranslator.util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

/**
 * Small helpers shared by the screens.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Whether the text contains a web address. */
    public static boolean isUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text).find();
    }

    /** The first web address in the text, or null when there is none. */
    public static String extractUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /** "mm:ss,t" (t = tenths of a second), e.g. 65300 ms gives "01:05,3". */
    public static String formatDurationPrecise(long millis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        long tenths = (millis % 1000) / 100;
        return String.format(Locale.US, "%02d:%02d,%d", minutes, seconds, tenths);
    }

    /**
     * Shows the text in the view with its first parenthesised part, e.g. the "(Brasil)" of
     * "Português (Brasil)", greyed.
     */
    public static void highlightParentheses(String text, TextView view) {
        SpannableString spannable = new SpannableString(text);
        int start = text.indexOf('(');
        int end = text.indexOf(')', start + 1);
        if (start >= 0 && end > start) {
            spannable.setSpan(new ForegroundColorSpan(Color.GRAY), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(spannable);
    }

    /**
     * Loads the image at path (a file path or a URI string) into the view, scaled to width x
     * height and center-cropped. A placeholder of 0 means none.
     */
    public static void loadImage(Context context, int width, int height, int placeholder, String path, ImageView view) {
        RequestOptions options = new RequestOptions().override(width, height).centerCrop();
        if (placeholder != 0) {
            options = options.placeholder(placeholder);
        }
        Glide.with(context).load(path).apply(options).into(view);
    }
}
