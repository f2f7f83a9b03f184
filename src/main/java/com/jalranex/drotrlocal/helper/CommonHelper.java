/*
 * Static helpers used across the app: package checks, joining translation results, receiver
 * cleanup, keyboard control, parsing file and menu names, filtering conversations by search text,
 * and time and unit conversions. None of them keeps state, and filterConversations is the only one
 * that relies on another, formatting dates with formatDate.
 */
package com.jalranex.drotrlocal.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalranex.drotrlocal.logging.Logger;
import com.jalranex.drotrlocal.model.ConversationWrapper;
import com.jalranex.drotrlocal.model.TranslationResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CommonHelper {



    /**
     * Returns the installed package's enabled flag, and false when no package has that name.
     */
    public static boolean isPackageEnabled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return info.applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Joins the parts with no separator, so "Hi" and "there" give "Hithere". Only the &#39; entity
     * is turned back into an apostrophe.
     */
    public static String joinTranslations(TranslationResponse translationResponse) {
        StringBuilder translations = new StringBuilder();
        for (int i = 0; i< translationResponse.getData().getTranslations().length; i++) {
            translations.append(translationResponse.getData().getTranslations()[i].getTranslatedText());
        }

        String s = translations.toString();
        return s.replace("&#39;","'");
    }

    /**
     * Null-safe unregister for receivers.
     */
    public static void unregisterReceivers(Context context, BroadcastReceiver... receivers) {

        if (context == null || receivers == null || receivers.length == 0) {
            return;
        }

        // Each receiver is tried separately, so one that was never registered is logged while the
        // rest are still unregistered.
        for (BroadcastReceiver receiver : receivers) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                Logger.warn("CommonHelper", "Tried to unregister BroadcastReceiver that was not registered.");
            }
        }
    }

    /**
     * Only the first character is changed, so "hello" gives "Hello" and "hELLO" gives "HELLO";
     * null or empty gives "".
     */
    public static String capitalize(String val) {

        if (val == null || val.length() == 0) {
            return "";
        }

        return val.substring(0, 1).toUpperCase() + val.substring(1);
    }


    public static void showKeyboard(EditText field, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (field == null || imm == null) {
            return;
        }
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * context must be an Activity, since it is cast to read the focused view; with no focused view
     * nothing is hidden.
     */
    public static void hideKeyboard(Context context) {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = ((Activity) context).getCurrentFocus();
        if (currentFocus == null) {
            return;
        }
        if (imm != null) {

            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

        }
    }

    public static int countChar(char character, String str) {
        int count = 0;

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == character) {
                count++;
            }

        }
        return count;
    }

    /**
     * The number of underscores picks the form: "report_1.pdf" gives "Report", "a_b_c.pdf" gives
     * "A#c", "p_q_menu_en.pdf" gives "Menu" and "p_q_menu_r_en.pdf" gives "Menu#en"; any other
     * count keeps the whole name. The name must not become empty once ".pdf" is removed, because
     * its first character is taken.
     */
    public static String parseFileName(String pdfName){
        switch (countChar('_', pdfName)){
            case 1:
                pdfName = pdfName.substring(0,pdfName.indexOf("_"));
                break;
            case 2:
                pdfName = pdfName.substring(0,pdfName.indexOf("_")) + "#" + pdfName.substring(pdfName.lastIndexOf("_")+1);
                break;
            case 3:
                pdfName = pdfName.split("_")[2];
                break;
            case 4:
                String[] fileNameStrings = pdfName.split("_");
                pdfName = fileNameStrings[2] + "#" + fileNameStrings[4];
                break;
        }
        //Remove PDF extension and make the first letter uppercase.
        pdfName = pdfName.replace(".pdf","");
        pdfName = pdfName.substring(0, 1).toUpperCase() + pdfName.substring(1);

        return pdfName;
    }

    /**
     * Returns the text between the first '#' and the first '_', so "Guide#dinner_en" gives
     * "dinner", and a name with no '#' gives "". When a '#' is present, an '_' must follow it or
     * substring throws.
     */
    public static String extractHashSegment(String menuName) {
        if (menuName == null || menuName.isEmpty()) {
            return "";
        }
        String extractedPart = "";

        if (menuName.indexOf("#") != -1) {
            extractedPart = menuName.substring(menuName.indexOf("#") + 1, menuName.indexOf("_"));
        }

        return extractedPart;
    }

    /*Filter by guest name, date, language*/
    public static List<ConversationWrapper> filterConversations(List<ConversationWrapper> list, String text) {

        // text must be non-null; it is lowercased once so each field comparison ignores case. A
        // null list gives an empty list, and each item needs a non-null guest name, date and
        // language.
        text = text.toLowerCase();
        List<ConversationWrapper> filtered = new ArrayList<>();

        if (list == null) {
            return filtered;
        }

        for (ConversationWrapper item : list) {

            String name = item.getGuestName().toLowerCase();
            // The date is compared in its displayed form, so a query such as "14:05" or ".03." can
            // match it.
            String date = formatDate(item.getDate());
            // The language is lowercased like the query before comparing.
            String language = item.getLanguage().toLowerCase();

            if (name.contains(text) || date.contains(text) || language.contains(text)) {
                filtered.add(item);
            }
        }

        return filtered;
    }

    public static String formatDate(Long millis) {

        // Renders hour:minute, then day.month.year, in the device's time zone; millis must be
        // non-null because it is unboxed.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm   dd.MM.yyyy", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());

        return sdf.format(new Date(millis));
    }

    public static int toPixels(int dp, Context context) {

        Resources resources = context.getResources();
        float xdpi = resources.getDisplayMetrics().xdpi;

        // Scales by the screen's physical horizontal dpi rather than the logical density; with
        // xdpi 320, 10 dp gives round(10 * 320 / 160) = 20 px.
        return Math.round(dp * (xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static long currentTimeGmt() {
        // The epoch millisecond count a Calendar returns is the same whatever time zone it was
        // created with.
        final Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        return mCalendar.getTimeInMillis();
    }

    public static String substringAfterColon(String string) {
        // Returns the text after the first colon, so "lang:en" gives "en". A string with no colon,
        // or with its colon at index 0 as in ":en", gives "".
        return string.indexOf(":") > 0 ? string.substring(string.indexOf(":") + 1) : "";
    }
}
