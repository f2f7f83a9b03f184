package com.jalranex.droidtranslator.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalranex.droidtranslator.R;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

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

    /** The text with every web address removed. */
    public static String removeUrls(String text) {
        return text == null ? null : Patterns.WEB_URL.matcher(text).replaceAll("");
    }

    /**
     * Decodes a Base64 (UTF-8) message body. Text that is not Base64 is returned as it is, and
     * null stays null.
     */
    public static String decodeBase64(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** "m:ss", e.g. 65300 ms gives "1:05". */
    public static String formatDuration(int millis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** The summed size of the files at these paths, as formatFileSize writes it. */
    public static String getTotalFileSize(java.util.List<String> paths) {
        long total = 0;
        for (String path : paths) {
            total += new java.io.File(path).length();
        }
        return formatFileSize(total);
    }

    /** A size in bytes as "512 B", "1.5 KB", "2.0 MB" or "1.2 GB". */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * The duration of the media file in ms, read on an io thread and delivered on the main
     * thread; 0 when it cannot be read.
     */
    public static Observable<Integer> getMediaDurationAsync(String path) {
        return Observable.fromCallable(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return duration == null ? 0 : Integer.parseInt(duration);
            } catch (RuntimeException e) {
                return 0;
            } finally {
                retriever.release();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** The screen width divided among the given number of columns. */
    public static int getPartialScreenWidth(Display display, int parts) {
        Point size = new Point();
        display.getSize(size);
        return size.x / parts;
    }

    /**
     * A launch from one of the app's notifications clears the message notification (id 1002, the
     * one NotificationHelper posts and cancelMessageNotification cancels).
     */
    public static void handleIntent(Context context, Intent intent) {
        if (intent != null && intent.getBooleanExtra("FROM_NOTIFICATION_KEY", false)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(1002);
            }
        }
    }

    /** Whether the screen shows a navigation bar (the real screen is taller or wider than the usable one). */
    public static boolean hasNavigationBar(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point usable = new Point();
        Point real = new Point();
        display.getSize(usable);
        display.getRealSize(real);
        return real.y > usable.y || real.x > usable.x;
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /** Hides the soft keyboard of the view's window; true when it was shown and is now hidden. */
    public static boolean hideKeyboardFromView(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void toggleKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /** Like highlightParentheses, for every parenthesised part of the text. */
    public static void highlightAllParentheses(String text, TextView view) {
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = Pattern.compile("\\([^)]*\\)").matcher(text);
        while (matcher.find()) {
            spannable.setSpan(new ForegroundColorSpan(Color.GRAY), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(spannable);
    }

    public static boolean isYoutubeUrl(String url) {
        return url != null && Pattern.compile("^(https?://)?(www\\.|m\\.)?(youtube\\.com|youtu\\.be)/.+", Pattern.CASE_INSENSITIVE).matcher(url).find();
    }

    public static boolean isYoutubeInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Parses a birth date as the profile screen shows it ("dd MMM yyyy"); null when it does not parse. */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).parse(text);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** Opens the calendar app's new-event screen filled with the title, description and times. */
    public static void addCalendarEvent(Context context, String title, String description, long begin, long end) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    /** Opens the share chooser with the app's recommendation text. */
    public static void shareApp(Context context) {
        Intent share = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_SUBJECT, context.getResources().getText(R.string.recommend_subject))
                .putExtra(Intent.EXTRA_TEXT, context.getResources().getText(R.string.recommend_body))
                .setType("text/plain");
        Intent chooser = Intent.createChooser(share, "");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Removes the launcher shortcut of a chat: the dynamic or pinned one with the user id on
     * API 25+, and the legacy launcher shortcut with the same name and intent.
     */
    public static void removeShortcut(Context context, String userId, String name, Intent shortcutIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                shortcutManager.removeDynamicShortcuts(Collections.singletonList(userId));
                shortcutManager.disableShortcuts(Collections.singletonList(userId));
            }
        }
        Intent removeIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        context.sendBroadcast(removeIntent);
    }

    /** Gives the activity's task its entry in the recent-apps list: the app name and colour. */
    public static void showInRecents(Activity activity, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.setTaskDescription(new ActivityManager.TaskDescription(
                    activity.getString(R.string.app_name),
                    BitmapFactory.decodeResource(activity.getResources(), activity.getApplicationInfo().icon),
                    ContextCompat.getColor(activity, R.color.colorPrimary)));
        }
    }
}
