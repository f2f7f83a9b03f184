package com.jalranex.droidtranslator.presentation.ui.contacts;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.LoginHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.BindException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.backend.Backend;

/** What the contacts tests share: the backend, REST sign-ins, a phone book. Not a test. */
final class ContactsStand {

    private ContactsStand() {
    }

    /**
     * The app builds its REST clients once per process, against the drotr.backend setting of that moment: a backend
     * already named there (by an earlier test, now stopped) is started again on its port, so those clients reach it.
     */
    static Backend startBackend() throws Exception {
        String url = System.getProperty("drotr.backend");
        if (url != null) {
            try {
                return Backend.start(URI.create(url).getPort());
            } catch (BindException e) {
                // still taken: a fresh port
            }
        }
        return StartApp.startBackend();
    }

    /** Signs the phone in over REST as the app's confirmation screen does (LoginHelper) and writes its profile. */
    static String signIn(Backend backend, String phone, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String code = backend.state.newCode(phone);
        AppPreferences.storeUserPhone(app, phone);
        String id = LoginHelper.getInstance().loginByPhone(code, phone).blockingFirst().getId();
        User profile = new User(id);
        profile.setName(name);
        profile.setLanguage("en");
        UserRepository.INSTANCE.uploadUserProfile(profile);
        return id;
    }

    /** Signs the phone in and passes the start gates: the prefs and the stored profile the gate screens leave. */
    static String enter(Backend backend, String phone, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.setStartGuide(app, true);
        AppPreferences.setAgreementRead(app, true);
        String id = signIn(backend, phone, name);
        UserRepository.INSTANCE.saveCurrentUser(UserRepository.INSTANCE.fetchCurrentUser());
        AppPreferences.setLoggedIn(app, true);
        return id;
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Puts the given (name, phone) pairs in the phone book; READ_CONTACTS stays as it is until the user gives it. */
    static void phoneBook(String... namesAndPhones) {
        PhoneBook.entries = Arrays.asList(namesAndPhones);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** The contacts provider: phone rows (contact id, number, name); no e-mails. */
    public static class PhoneBook extends ContentProvider {
        static List<String> entries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "contact_id", "data1", "display_name",
                    "photo_thumb_uri", "photo_uri", "has_phone_number"});
            if (!uri.getPath().startsWith("/data/phones")) {
                return cursor;
            }
            List<String> wanted = args == null ? null : Arrays.asList(args);
            for (int i = 0; i + 1 < entries.size(); i += 2) {
                String phone = entries.get(i + 1);
                if (wanted == null || wanted.contains(phone)) {
                    cursor.addRow(new Object[]{i + 1, i + 1, phone, entries.get(i), null, null, 1});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
