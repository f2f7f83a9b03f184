/*
 * Converts between epoch milliseconds and text with SimpleDateFormat, building a new formatter on
 * each call so that no formatter instance is shared between callers.
 */
package com.jalranex.droidtranslator.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Formats in the device's default time zone with English month and day names, so "MMM" gives
     * "Jan" on any device.
     */
    public static String formatTime(long time, String pattern){
        SimpleDateFormat DateFor = new SimpleDateFormat(pattern, Locale.ENGLISH);
        String stringDate = DateFor.format(new Date(time));
        return stringDate;
    }

    /**
     * Reads the text as UTC using the default locale. Text that does not parse is printed and
     * replaced by the current time, so a failure returns "now" instead of throwing.
     */
    public static long parseTime(String time, String pattern){
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }
        return date.getTime();
    }

    /**
     * Works like formatTime but in UTC, so 0 with "HH:mm" gives "00:00" on every device.
     */
    public static String formatTimeUtc(long time, String pattern){
        SimpleDateFormat DateFor = new SimpleDateFormat(pattern, Locale.ENGLISH);
        DateFor.setTimeZone(TimeZone.getTimeZone("UTC"));
        String stringDate = DateFor.format(new Date(time));
        return stringDate;
    }

    /**
     * Uses a fixed day-first pattern in the default zone and locale, so 0 gives "01-01-1970 00:00"
     * only where that zone is UTC.
     */
    public static String formatDateTime(Long date) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        return format.format(date);
    }
}
