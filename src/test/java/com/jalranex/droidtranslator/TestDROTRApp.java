package com.jalranex.droidtranslator;

import android.support.v4.content.FileProvider;

import com.bumptech.glide.request.target.ViewTarget;
import com.jalranex.droidtranslator.data.datasource.local.AppRoomDatabase;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric creates this in place of DROTRApp (its "Test" + application name rule). On a device DROTRApp.onCreate
 * runs once per process; Robolectric runs it once per test in one JVM, and Glide refuses to have its view tag id set a
 * second time. This clears Glide's static first; everything else is DROTRApp's own onCreate. Two more host duties:
 * the manifest's PicassoProvider, which Android creates before the Application and Robolectric does not (Picasso.get()
 * fails without it); and one database per JVM: the app's repositories (UserRepository, ChatRoomRepository,
 * MessageRepository, BackupManager) take their DAOs once per process, so every later Application is given the first
 * one's AppRoomDatabase instead of a second that half of the app would never see. And a new process has no
 * FileProvider roots cached, while Robolectric gives each test new storage directories: the cache is emptied.
 */
public class TestDROTRApp extends DROTRApp {

    @Override
    public void onCreate() {
        try {
            for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
                Field field = ViewTarget.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        Robolectric.setupContentProvider(PicassoProvider.class, getPackageName() + ".com.squareup.picasso");
        if (database == null) {
            database = AppRoomDatabase.Companion.getDatabase();
        } else {
            AppRoomDatabase.Companion.setDatabase(database);
        }
    }

    private static AppRoomDatabase database;
}
