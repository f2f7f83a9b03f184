/*
 * Static helpers that read and write app settings in three SharedPreferences files. The first is a
 * private file named after the package, holding confirmation data, aws_ integers, tokens and their
 * expiries, the registration id and user details. The second is the default preferences, holding
 * flags, the contact sync time, the current user and visibility entries. The third is a file named
 * after the package plus "_device_contacts", holding the set of synced contacts. Some methods take
 * a Context and others fetch DROTRApp.getAppContext(), and both reach the same files. Writers use
 * either commit(), which writes synchronously, or apply(), which updates memory at once and saves
 * in the background.
 */
package com.jalranex.droidtranslator.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.presentation.ui.activities.RegistrationActivity;

import java.util.HashSet;
import java.util.Set;

public class AppPreferences {
    // SharedPreferences
    private static final String CONFIRM_CODE_EXPIRE_TIME = "confirm_code_exp_time";
    private static final String CONFIRM_CODE_TYPE = "confirm_code_type";
    private static final String CONFIRM_VALUE = "confirm_value";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String AUTH_TYPE = "auth_type";
    private static final String REFRESH_TOKEN_EXPIRE_TIME = "refresh_token_exp_time";
    private static final String ACCESS_TOKEN_EXPIRE_TIME = "access_token_exp_time";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String APP_VERSION = "appVersion";
    private static final String USER_PHONE = "user_phone";
    private static final String USER_EMAIL = "user_email";
    private static final String USER_NAME = "user_name";
    private static final String YOUGIVER_MAKE_GIST_IS_VISITED = "yougiver_make_gist_is_visited";

    // DefaultSharedPreferences
    public static final String IS_OLD_VERSION_EXIST = "is_old_version_exist";
    public static final String REMEMBER_DELETE_CHOICE = "remember_choise_for_deleting_messages";
    public static final String IS_DELETE_FROM_DEVICE = "is_delete_from_device";
    private static final String LAST_SYNC_CONTACT_TIME = "last_sync_contact_time";
    private static final String IS_NEED_NAMES_UPDATE = "is_need_names_update";
    /**
     * Suffixes rather than keys: a caller key "chat" becomes "chat.visible" and
     * "chat.visible.extra".
     */
    private static final String VISIBLE = ".visible";
    private static final String VISIBLE_EXTRA = VISIBLE + ".extra";
    private static final String AGREEMENT_READ = "agreement_read";
    private static final String LOGGED_IN = "logged_in";
    private static final String CURRENT_USER = "current_user";
    private static final String START_GUIDE = "start_guide";

    /**
     * Stores the confirmation data in the shared preferences
     *
     * @param expiresTime expiration time of the confirmation code
     * @param type        type of confirmation code
     * @param value       the value being confirmed
     */
    public static void saveConfirmCode(long expiresTime, String type, String value) {
        // All three confirmation values go into one editor, so a single apply() saves them
        // together; the application context is used, so callers pass none.
        final Context ctx = DROTRApp.getAppContext();
        SharedPreferences.Editor editor =
                ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putLong(CONFIRM_CODE_EXPIRE_TIME, expiresTime)
                .putString(CONFIRM_CODE_TYPE, type)
                .putString(CONFIRM_VALUE, value)
                .apply();
    }

    /**
     * Stores an AWS related integer value in SharedPreferences
     * @param paramKey - name of parameter
     * @param paramValue - value of parameter
     */
    public static synchronized void setAwsValue(String paramKey, int paramValue) {
        // setting preferences
        final Context ctx = DROTRApp.getAppContext();
        // AWS values are stored under "aws_" plus the key, e.g. "region" becomes "aws_region", so
        // they cannot clash with the fixed keys in the same file. The getter and remover use the
        // same prefix, and the three static synchronized aws methods serialize on the
        // AppPreferences class lock.
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit().putInt(
                "aws_" + paramKey, paramValue).apply();
    }

    /**
     * Gets an AWS related integer value from preferences
     *
     * @param paramKey name of parameter
     * @return stored value or -1 if absent
     */
    public static synchronized int getAwsValue(String paramKey) {
        final Context ctx = DROTRApp.getAppContext();
        return ctx
                .getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE)
                .getInt("aws_" + paramKey, -1);
    }

    /**
     * Removes an AWS related value from SharedPreferences
     *
     * @param paramKey - key name
     */
    public static synchronized void removeAwsValue(String paramKey) {
        final Context ctx = DROTRApp.getAppContext();
        ctx
                .getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE)
                .edit()
                .remove("aws_" + paramKey)
                .apply();
    }

    /**
     * Returns "" when no auth type is stored.
     */
    public static String getAuthType() {
        final Context ctx = DROTRApp.getAppContext();
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE)
                .getString(AUTH_TYPE, "");
    }

    /**
     * commit() puts the token on disk before returning; the log line records only that the call
     * happened, not the token value.
     */
    public static void storeRefreshToken(Context context, String token) {
        Log.d(RegistrationActivity.TAG, "TOKENWORK storeRefreshToken");
        SharedPreferences.Editor editor =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                        .edit();
        editor.putString(REFRESH_TOKEN, token);
        editor.commit();
    }

    /**
     * Returns "" rather than null when no refresh token is stored.
     */
    public static String getRefreshToken(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(REFRESH_TOKEN, "");
    }

    public static void storeAccessToken(Context context, String token) {
        Log.d(RegistrationActivity.TAG, "TOKENWORK storeAccessToken");
        SharedPreferences.Editor editor =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                        .edit();
        editor.putString(ACCESS_TOKEN, token);
        editor.commit();
    }

    /**
     * The expiry must be in epoch milliseconds, since isRefreshTokenValid compares it with
     * System.currentTimeMillis(); hasTokens only needs it to be positive.
     */
    public static void storeRefreshTokenExpiry(Context context, long expiry) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                        .edit();
        editor.putLong(REFRESH_TOKEN_EXPIRE_TIME, expiry);
        editor.commit();
    }

    /**
     * True only while more than three days remain. 3*24*60*60*1000 = 259,200,000 ms still fits in
     * an int and is subtracted from the stored expiry before comparing with now. E.g. an expiry
     * four days ahead leaves one day, so true; one two days ahead lands in the past, so false; a
     * missing expiry reads as 0 and is always false.
     */
    public static boolean isRefreshTokenValid() {
        final Context ctx = DROTRApp.getAppContext();
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE)
                .getLong(REFRESH_TOKEN_EXPIRE_TIME, 0) - 3 * 24 * 60 * 60 * 1000
                > System.currentTimeMillis();
    }

    /**
     * True only when both expiry times were stored with positive values; it checks neither the
     * current time nor the token strings, so expired tokens still count.
     */
    public static boolean hasTokens() {
        boolean result = false;
        final Context ctx = DROTRApp.getAppContext();
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        long access_exp = prefs.getLong(ACCESS_TOKEN_EXPIRE_TIME, 0);
        long refresh_exp = prefs.getLong(REFRESH_TOKEN_EXPIRE_TIME, 0);
        if (access_exp > 0 && refresh_exp > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Returns "" when no access token is stored.
     */
    public static String getAccessToken(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(ACCESS_TOKEN, "");
    }

    /**
     * Same storage rule as the refresh expiry: epoch milliseconds, written with commit().
     */
    public static void storeAccessTokenExpiry(Context context, long expiry) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                        .edit();
        editor.putLong(ACCESS_TOKEN_EXPIRE_TIME, expiry);
        editor.commit();
    }

    /**
     * No safety margin here, unlike the refresh check: valid until the stored expiry is reached,
     * and a missing expiry reads as 0 and gives false.
     */
    public static boolean isAccessTokenValid() {
        final Context ctx = DROTRApp.getAppContext();
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE)
                .getLong(ACCESS_TOKEN_EXPIRE_TIME, 0) > System.currentTimeMillis();
    }

    /**
     * Saves the id together with the current versionCode in one commit(), so getRegistrationId can
     * drop the id after an app update.
     */
    public static void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REGISTRATION_ID, regId);
        editor.putInt(APP_VERSION, appVersion);
        editor.commit();
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Returns "" in two cases: nothing stored, or the id was stored under a different
        // versionCode. E.g. an id saved under versionCode 5 reads as "" once version 6 is
        // installed.
        String registrationId = prefs.getString(REGISTRATION_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // A missing version reads as Integer.MIN_VALUE.
        int registeredVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != getAppVersion(context)) {
            return "";
        }
        return registrationId;
    }

    /**
     * Looks up this package's own versionCode; a NameNotFoundException is rethrown as a
     * RuntimeException, so callers handle no checked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Reads key + ".visible"; false when absent, which matches setVisible removing the entry
     * instead of storing false.
     */
    public static boolean isVisible(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key + VISIBLE,
                false);
    }

    /**
     * Returns null, not "", when no extra is stored, because setVisible removes the entry for a
     * null or empty extra.
     */
    public static String getVisibleExtra(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                key + VISIBLE_EXTRA, null);
    }

    /**
     * Both entries change in one apply(): visible=false removes the flag and a null or empty extra
     * removes the extra, so (false, key, null) clears every visibility entry for that key.
     */
    public static void setVisible(Context context, boolean visible, String key,
                                  String extra) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        if (visible) {
            editor.putBoolean(key + VISIBLE, visible);
        } else {
            editor.remove(key + VISIBLE);
        }
        if (extra != null && !extra.isEmpty()) {
            editor.putString(key + VISIBLE_EXTRA, extra);
        } else {
            editor.remove(key + VISIBLE_EXTRA);
        }
        editor.apply();
    }

    public static boolean isAgreementRead(Context pContext) {
        return PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(AGREEMENT_READ,
                false);
    }

    /**
     * false removes the key rather than storing it; the reader defaults to false, so the result is
     * the same and no entry is left behind.
     */
    public static void setAgreementRead(Context pContext, boolean pIsReadAgreement) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(pContext)
                .edit();
        if (pIsReadAgreement) {
            editor.putBoolean(AGREEMENT_READ, pIsReadAgreement);
        } else {
            editor.remove(AGREEMENT_READ);
        }
        editor.commit();
    }

    public static boolean isLoggedIn(Context pContext) {
        return PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(LOGGED_IN,
                false);
    }

    /**
     * Same pattern as setAgreementRead: false removes the entry, true is stored and written with
     * commit().
     */
    public static void setLoggedIn(Context pContext, boolean pIsLoggedIn) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(pContext)
                .edit();
        if (pIsLoggedIn) {
            editor.putBoolean(LOGGED_IN, pIsLoggedIn);
        } else {
            editor.remove(LOGGED_IN);
        }
        editor.commit();
    }

    public static String getCurrentUser(Context pContext) {
        return PreferenceManager.getDefaultSharedPreferences(pContext).getString(CURRENT_USER, "");
    }

    /**
     * A null user removes the entry, so getCurrentUser returns "" afterwards; an empty string is
     * stored as is.
     */
    public static void setCurrentUser(Context pContext, String pCurrentUser) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(pContext)
                .edit();
        if (pCurrentUser != null) {
            editor.putString(CURRENT_USER, pCurrentUser);
        } else {
            editor.remove(CURRENT_USER);
        }
        editor.commit();
    }

    /**
     * apply() updates the in-memory value at once, so getUserPhone sees it immediately while the
     * disk write happens later.
     */
    public static void storeUserPhone(Context context, String phone) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                        .edit();
        editor.putString(USER_PHONE, phone);
        editor.apply();
    }

    public static String getUserPhone() {
        final Context ctx = DROTRApp.getAppContext();
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE)
                .getString(USER_PHONE, "");
    }

    public static String getUserEmail() {
        final Context ctx = DROTRApp.getAppContext();
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE)
                .getString(USER_EMAIL, "");
    }

    /**
     * Clears only the default preferences: flags, sync time, current user and visibility entries.
     * The package-named file with tokens, registration id and user details, and the contacts file,
     * keep their values.
     */
    public static void clearAll(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    /**
     * Stores false explicitly, whereas setAgreementRead removes the key; the reader defaults to
     * false either way.
     */
    public static void setOldVersionExists(Context pContext, boolean pOldVersionExists) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(pContext).edit();
        editor.putBoolean(IS_OLD_VERSION_EXIST, pOldVersionExists);
        editor.commit();
    }

    public static boolean isOldVersionExist(Context pContext) {
        return PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(IS_OLD_VERSION_EXIST,
                false);
    }

    public static void setRememberDeleteChoice(boolean rememberChoice, Context pContext) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(pContext).edit();
        editor.putBoolean(REMEMBER_DELETE_CHOICE, rememberChoice);
        editor.commit();
    }

    public static boolean isRememberDeleteChoice(Context pContext) {
        return PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(REMEMBER_DELETE_CHOICE,
                false);
    }

    public static void setDeleteFromDevice(boolean isDeleteFromDevice, Context pContext) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(pContext).edit();
        editor.putBoolean(IS_DELETE_FROM_DEVICE, isDeleteFromDevice);
        editor.commit();
    }

    public static boolean isDeleteFromDevice(Context pContext) {
        return PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(IS_DELETE_FROM_DEVICE, false);
    }

    /**
     * The time must be epoch milliseconds, since isSyncNeeded subtracts it from
     * System.currentTimeMillis().
     */
    public static void setLastSyncContactTime(Context pContext, long time) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(pContext).edit();
        editor.putLong(LAST_SYNC_CONTACT_TIME, time);
        editor.commit();
    }

    /**
     * True when the contacts were never synced, or last synced (setLastSyncContactTime) more than
     * a day ago, or when the phone book may be read and none of it was sent yet (getSyncedContacts):
     * access given after the last sync, e.g. from the contacts tab, syncs at the screen's next resume.
     */
    public static boolean isSyncNeeded(Context pContext) {
        // A missing time reads as 0, so now minus 0 exceeds 86,400,000 ms and a sync is needed;
        // the L suffix makes the day length a long.
        long lastSync = PreferenceManager.getDefaultSharedPreferences(pContext).getLong(LAST_SYNC_CONTACT_TIME, 0);
        return System.currentTimeMillis() - lastSync > 24 * 60 * 60 * 1000L
                || (PermissionChecker.hasPermission(android.Manifest.permission.READ_CONTACTS)
                && getSyncedContacts(pContext).isEmpty());
    }

    /**
     * Defaults to true, so names count as needing an update until setNeedNamesUpdate(false) is
     * called.
     */
    public static boolean isNeedNamesUpdate(Context pContext) {
        return PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(IS_NEED_NAMES_UPDATE,
                true);
    }

    public static void setNeedNamesUpdate(Context pContext, boolean isNeedUpdate) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(pContext).edit();
        editor.putBoolean(IS_NEED_NAMES_UPDATE, isNeedUpdate);
        editor.commit();
    }

    public static void setUserName(Context pContext, String name) {
        SharedPreferences.Editor editor = pContext.getSharedPreferences(pContext.getPackageName(),
                Context.MODE_PRIVATE).edit();
        editor.putString(USER_NAME, name);
        editor.commit();
    }

    public static String getUserName(Context pContext) {
        return pContext.getSharedPreferences(pContext.getPackageName(), Context.MODE_PRIVATE)
                .getString(USER_NAME, "");
    }

    public static void setYougiverGistVisited(Context pContext, boolean pVisited) {
        SharedPreferences.Editor editor =
                pContext.getSharedPreferences(pContext.getPackageName(), Context.MODE_PRIVATE)
                        .edit();
        editor.putBoolean(YOUGIVER_MAKE_GIST_IS_VISITED, pVisited);
        editor.apply();
    }

    /**
     * false until setYougiverGistVisited stores true.
     */
    public static boolean isYougiverGistVisited(Context pContext) {
        return pContext.getSharedPreferences(pContext.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(YOUGIVER_MAKE_GIST_IS_VISITED, false);
    }

    /**
     * false until setStartGuide stores true; that write uses apply().
     */
    public static boolean isStartGuideShown(Context pContext) {
        return PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(START_GUIDE, false);
    }

    public static void setStartGuide(Context pContext, boolean pIsStartGuideShown) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(pContext).edit();
        editor.putBoolean(START_GUIDE, pIsStartGuideShown);
        editor.apply();
    }

    /**
     * Adds contacts to the stored set of synced contacts
     *
     * @param pContacts contacts to add
     */
    public static void addSyncedContacts(Context pContext, Set<String> pContacts) {
        // The current set is copied into a new HashSet before merging, because the set returned by
        // getStringSet must not be modified and a fresh instance makes the change register.
        // Duplicates collapse in the set, and the merged size is logged.
        SharedPreferences prefs = pContext.getSharedPreferences(
                pContext.getPackageName() + "_device_contacts",
                Context.MODE_PRIVATE);
        Set<String> contacts = new HashSet<>(getSyncedContacts(pContext));
        contacts.addAll(pContacts);
        prefs.edit().putStringSet("contacts_book_data", contacts)
                .apply();
        Log.e("prefs", "setSynced: " + contacts.size());
    }

    /**
     * Gets the stored set of synced contacts
     *
     * @return synced contacts
     */
    public static Set<String> getSyncedContacts(Context pContext) {
        SharedPreferences prefs = pContext.getSharedPreferences(
                pContext.getPackageName() + "_device_contacts",
                Context.MODE_PRIVATE);

        // Returns an empty set when nothing is stored. Otherwise it returns the preferences' own
        // instance, so callers must copy it before changing it, as addSyncedContacts does.
        Set<String> contacts = prefs
                .getStringSet("contacts_book_data", new HashSet<>(0));
        Log.e("prefs", "getSynced: " + contacts.size());
        return contacts;
    }
}
