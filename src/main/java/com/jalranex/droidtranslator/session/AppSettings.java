/*
 * Keeps app preferences in Android SharedPreferences behind one process-wide instance. setContext
 * must be called before any other method, because each one reads or writes through the stored
 * context. Translation, alert, sound, text-size and hint settings use a private file named
 * drotr_settings, while auto-reply settings use the app's default preferences. Many keys put a
 * language code into a template, and several getters fall back from the per-language key to the
 * global key (the same template with an empty code), then to a built-in default. Writes use apply,
 * so later reads see them at once while the disk write happens in the background.
 */
package com.jalranex.droidtranslator.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.jalranex.droidtranslator.DROTRApp;

public class AppSettings {

    /**
     * volatile lets the double-checked locking in getInstance give other threads a fully
     * constructed instance.
     */
    private volatile static AppSettings appSettings;

    /**
     * Null until setContext is called; every preference access goes through it.
     */
    private Context context;

    public static AppSettings getInstance() {
        // One volatile read into a local; once the instance exists, callers never take the lock.
        AppSettings localInstance = appSettings;
        if (localInstance == null) {
            synchronized (AppSettings.class) {
                // Read again under the lock, since another thread may have created the instance
                // after the first check.
                localInstance = appSettings;
                if (localInstance == null) {
                    appSettings = localInstance = new AppSettings();
                }
            }
        }

        return localInstance;
    }

    private AppSettings() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        // Android caches SharedPreferences per file name, so calling this on each access reuses
        // one instance.
        return context.getSharedPreferences("drotr_settings", Context.MODE_PRIVATE);
    }

    public void setTranslateEnabled(String lang, boolean isEnable) {
        // The key has an underscore before the code, so lang 'en' gives 'translate_enabled_en'.
        getPreferences().edit().putBoolean(String.format("translate_enabled_%s", lang), isEnable).apply();
    }

    public boolean isTranslateEnabled(String lang) {
        // Defaults to true and, unlike popups or vibration, has no global fallback.
        return getPreferences().getBoolean(String.format("translate_enabled_%s", lang), true);
    }

    public void setPopupsEnabled(String lang, boolean isEnable) {
        // Stored as int 1 or 0 so the per-language getters can use -1 for unset; lang 'de' gives
        // 'popupsde_enabled', and an empty lang gives the global 'popups_enabled'.
        getPreferences().edit().putInt(String.format("popups%s_enabled", lang), isEnable ? 1 : 0).apply();
    }

    public void setPopupsEnabled(boolean isEnable) {
        // An empty lang writes the global key that the no-argument getters and the per-language
        // fallbacks read.
        setPopupsEnabled("", isEnable);
    }

    public void setNotifyEnabled(boolean isEnable) {
        setNotifyEnabled("", isEnable);
    }

    public void setNotifyEnabled(String lang, boolean isEnable) {
        getPreferences().edit().putInt(String.format("notify%s_enabled", lang), isEnable ? 1 : 0).apply();
    }

    public void setVibrationEnabled(boolean isEnable) {
        setVibrationEnabled("", isEnable);
    }

    public void setVibrationEnabled(String lang, boolean isEnable) {
        getPreferences().edit().putInt(String.format("vibration%s_enabled", lang), isEnable ? 1 : 0).apply();
    }

    public boolean isNotifyEnabled() {
        // Formats to 'notify_enabled', the global key; an unset value counts as on.
        return getPreferences().getInt(String.format("notify%s_enabled", ""), 1) == 1;
    }

    public boolean isVibrationEnabled() {
        return getPreferences().getInt(String.format("vibration%s_enabled", ""), 1) == 1;
    }

    public boolean isVibrationEnabled(String lang) {
        // Setters write only 0 or 1, so -1 means no per-language value; the global
        // vibration_enabled then decides, and it is on by default.
        int defvalue = getPreferences().getInt(String.format("vibration%s_enabled", lang), -1);
        if (defvalue == -1) {
            return isVibrationEnabled();
        }

        if (defvalue == 1) {
            return true;
        }

        return false;
    }

    public boolean isNotifyEnabled(String lang) {
        // Both levels must allow it: global off gives false whatever the language says; with
        // global on, an unset (-1) or 1 language value gives true and 0 gives false.
        if (isNotifyEnabled()) {
            int defvalue = getPreferences().getInt(String.format("notify%s_enabled", lang), -1);
            if (defvalue == -1 || defvalue == 1) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    public boolean isPopupsEnabled() {
        return getPreferences().getInt(String.format("popups%s_enabled", ""), 1) == 1;
    }

    public boolean isPopupsEnabled(String lang) {
        int defvalue = getPreferences().getInt(String.format("popups%s_enabled", lang), -1);
        // Same fallback as vibration: an unset per-language popup value defers to the global one.
        if (defvalue == -1) {
            return isPopupsEnabled();
        }

        if (defvalue == 1) {
            return true;
        }

        return false;
    }

    public boolean isLightIndicationEnabled() {
        return getPreferences().getInt(String.format("light_indication%s_enabled", ""), 1) == 1;
    }

    public boolean isLightIndicationEnabled(String lang) {
        int defvalue = getPreferences().getInt(String.format("light_indication%s_enabled", lang), -1);
        // An unset per-language value defers to the global light indication switch.
        if (defvalue == -1) {
            return isLightIndicationEnabled();
        }

        if (defvalue == 1) {
            return true;
        }

        return false;
    }


    public void setLightIndicationEnabled(boolean isEnable) {
        setLightIndicationEnabled("", isEnable);
    }

    public void setLightIndicationEnabled(String lang, boolean isEnable) {
        getPreferences().edit().putInt(String.format("light_indication%s_enabled", lang), isEnable ? 1 : 0).apply();
    }

    public String getCallRingtoneTitle() {
        return getCallRingtoneTitle("");
    }

    public String getCallRingtoneTitle(String lang) {
        String ringtoneTitle = "";
        SharedPreferences pref = getPreferences();
        // With contains, a stored title wins even if it is empty; otherwise the device's current
        // default ringtone title is looked up, or '' if no Ringtone comes back. No global-key step
        // happens here.
        if (pref.contains(String.format("call_ringtone%s_title", lang))) {
            ringtoneTitle = pref.getString(String.format("call_ringtone%s_title", lang), "");
        } else {
            Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
            Ringtone ringtone = RingtoneManager.getRingtone(context, defaultRingtoneUri);
            if (ringtone != null) {
                ringtoneTitle = ringtone.getTitle(context);
            }
        }

        return ringtoneTitle;
    }

    public Uri getCallRingtoneUri(String lang) {
        SharedPreferences pref = getPreferences();
        // Fallback order: the per-language URI, then the global call_ringtone_uri, then the system
        // default ringtone URI.
        if (pref.contains(String.format("call_ringtone%s_uri", lang))) {
            // A stored empty string is returned as an empty Uri and is not passed to the next
            // step.
            return Uri.parse(pref.getString(String.format("call_ringtone%s_uri", lang), ""));
        }

        if (pref.contains(String.format("call_ringtone%s_uri", ""))) {
            return Uri.parse(pref.getString(String.format("call_ringtone%s_uri", ""), ""));
        }

        return RingtoneManager.getActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
    }

    public String getNotificationSoundTitle() {
        return getNotificationSoundTitle("");
    }

    public String getNotificationSoundTitle(String lang) {
        SharedPreferences pref = getPreferences();
        String notificationSoundTitle = pref.getString(String.format("notification%s_sound_title", lang), "");
        // Here an empty string counts as unset, so a '' title falls through to the global title
        // and then to the default notification sound's title.
        if (notificationSoundTitle.equals("")) {
            notificationSoundTitle = pref.getString(String.format("notification%s_sound_title", ""), "");
            if (notificationSoundTitle.equals("")) {
                Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(DROTRApp.getAppContext(), defaultRingtoneUri);
                return ringtone == null ? "" : ringtone.getTitle(DROTRApp.getAppContext());
            } else {
                return notificationSoundTitle;
            }
        } else {
            return notificationSoundTitle;
        }
    }

    public Uri getNotificationSoundUri(String lang) {
        SharedPreferences pref = getPreferences();
        String notificationSoundUri = pref.getString(String.format("notification%s_sound_uri", lang), "");
        // Same three steps as the title: per-language, then global, then the system default
        // notification URI.
        if (notificationSoundUri.equals("")) {
            notificationSoundUri = pref.getString(String.format("notification%s_sound_uri", ""), "");
            if (notificationSoundUri.equals("")) {
                return RingtoneManager.getActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
            } else {
                return Uri.parse(notificationSoundUri);
            }
        } else {
            return Uri.parse(notificationSoundUri);
        }
    }


    public void setCallRingtone(String ringtoneTitle, String ringtoneUri) {
        setCallRingtone("", ringtoneTitle, ringtoneUri);
    }

    public void setCallRingtone(String lang, String ringtoneTitle, String ringtoneUri) {
        // Title and URI go through one editor and one apply, so they are written together.
        SharedPreferences.Editor prefEdit = this.getPreferences().edit();
        prefEdit.putString(String.format("call_ringtone%s_title", lang), ringtoneTitle);
        prefEdit.putString(String.format("call_ringtone%s_uri", lang), ringtoneUri);
        prefEdit.apply();
    }

    public void setNotificationSound(String notificationTitle, String notificationSoundUri) {
        setNotificationSound("", notificationTitle, notificationSoundUri);
    }

    public void setNotificationSound(String lang,
                                     String notificationTitle,
                                     String notificationSoundUri) {
        SharedPreferences.Editor prefEdit = this.getPreferences().edit();
        prefEdit.putString(String.format("notification%s_sound_title", lang), notificationTitle);
        prefEdit.putString(String.format("notification%s_sound_uri", lang), notificationSoundUri);
        prefEdit.apply();
    }

    public void setReceiveCallFrom(String lang, boolean isReceive) {
        getPreferences().edit().putBoolean(String.format("receive_call_from_%s", lang), isReceive).apply();
    }

    public boolean isReceiveCallFrom(String lang) {
        // Unset languages default to true, with no global fallback.
        return getPreferences().getBoolean(String.format("receive_call_from_%s", lang), true);
    }

    public void setChatTextSize(int textSize) {
        SharedPreferences.Editor prefEdit = this.getPreferences().edit();
        prefEdit.putInt("chat_text_size", textSize);
        prefEdit.apply();
    }

    public int getChatTextSize() {
        SharedPreferences pref = getPreferences();
        // Returns -1 when no size has been saved.
        return pref.getInt("chat_text_size", -1);
    }

    public void setAutoReplyMessages(boolean isReply) {
        // Auto-reply keys live in the default preferences file, not drotr_settings, so
        // getPreferences never sees them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_reply_messages", isReply).apply();
    }

    public boolean isAutoReplyMessages() {
        // This read can write: isAutoReplyActive turns both auto-reply flags off once the end date
        // has passed.
        boolean defValue = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_reply_messages", false);
        return isAutoReplyActive(defValue);
    }

    public void setAutoReplyCalls(boolean isReply) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_reply_calls", isReply).apply();
    }

    public boolean isAutoReplyCalls() {
        boolean defValue = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_reply_calls", false);
        return isAutoReplyActive(defValue);
    }

    public void setAutoReplyMessage(String autoMessage) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auto_reply_message", autoMessage).apply();
    }

    public String getAutoReplyMessage() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("auto_reply_message", "");
    }

    public void setAutoReplyStartDate(long autoReplyStartDate) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("auto_reply_start_date", autoReplyStartDate).apply();
    }

    public long getAutoReplyStartDate() {
        // Returns -1 when no start date has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("auto_reply_start_date", -1);
    }

    public void setAutoReplyEndDate(long autoReplyEndDate) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("auto_reply_end_date", autoReplyEndDate).apply();
    }

    /**
     * Only a true flag is tested against the end date, which is compared as epoch milliseconds
     * with System.currentTimeMillis. At or past that time, both the calls flag and the messages
     * flag are cleared in storage, so an expired check through either getter turns off both.
     * Example: with no end date saved, -1 is always in the past, so a true flag reads as false and
     * is cleared.
     */
    private boolean isAutoReplyActive(boolean flag) {
        if (flag) {
            // Check if date is exceeded
            long endDate = getAutoReplyEndDate();
            if (System.currentTimeMillis() >= endDate) {
                // time is over
                setAutoReplyCalls(false);
                setAutoReplyMessages(false);
                flag = false;
            }
        }

        return flag;
    }

    public long getAutoReplyEndDate() {
        // Returns -1 when unset, which isAutoReplyActive treats as already past.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("auto_reply_end_date", -1);
    }

    public void setGlobalHints(boolean isEnabled) {
        SharedPreferences.Editor prefEdit = this.getPreferences().edit();
        prefEdit.putBoolean("global_hints", isEnabled);
        prefEdit.apply();
    }

    public boolean isGlobalHints() {
        SharedPreferences pref = getPreferences();
        // Hints are on until turned off.
        return pref.getBoolean("global_hints", true);
    }

}
