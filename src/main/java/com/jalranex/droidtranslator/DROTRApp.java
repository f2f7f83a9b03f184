/*
 * Sets up process-wide state when the application starts: a ForegroundTracker is registered for
 * activity and component callbacks, database migrations run, debug tooling or analytics is
 * configured according to BuildFlags.DEBUG, and the application context and files directory are
 * saved in static fields for code that has no Context of its own. The app adds itself as the first
 * delegate of that tracker, so its onForeground and onBackground overrides keep the static
 * inForeground flag current. Other components join the same foreground notifications through
 * addListener and removeListener. Analytics trackers are built lazily and cached per TrackerId.
 */
package com.jalranex.droidtranslator;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.bumptech.glide.request.target.ViewTarget;
import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jalranex.droidtranslator.data.datasource.local.AppRoomDatabase;
import com.jalranex.droidtranslator.presentation.AppStateListener;
import com.jalranex.droidtranslator.presentation.ForegroundTracker;
import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiManager;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.session.AppSettings;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.CrashlyticsInitializer;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.HashMap;

public class DROTRApp extends MultiDexApplication implements AppStateListener {

    public enum TrackerId { APP_TRACKER, GLOBAL_TRACKER }

    private final static String TAG = DROTRApp.class.getSimpleName();
    /**
     * Starts false and changes only when onForeground or onBackground runs.
     */
    public static boolean inForeground = false;
    public static int activityCount;

    /**
     * Set at the start of onCreate, so getAppContext returns null if called before the application
     * object is created.
     */
    private static Context appContext;
    /**
     * Filled from getFilesDir during onCreate; getFilesDirPath returns null before that.
     */
    private static String filesDirPath;

    /**
     * Holds at most one Tracker per TrackerId and is only touched inside the synchronized
     * getTracker.
     */
    private final HashMap<TrackerId, Tracker> trackers = new HashMap<>();
    /**
     * The same instance registered in onCreate, kept so addListener and removeListener reach it;
     * null until onCreate runs.
     */
    private ForegroundTracker lifecycleTracker;

    static {
        // Runs once when the class loads, before onCreate, so AppCompat can inflate vector
        // drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so everything called later in onCreate can already use getAppContext.
        appContext = this;
        lifecycleTracker = new ForegroundTracker();
        initLifecycleTracker(lifecycleTracker);

        AppRoomDatabase.Companion.applyMigrations(this);

        // Debug builds turn on Stetho and put analytics in dry-run mode so hits are not sent;
        // other builds create the app tracker through getTracker and hand it to AnalyticsTracker.
        if (BuildFlags.DEBUG) {
            Stetho.initializeWithDefaults(getApplicationContext());
            GoogleAnalytics.getInstance(DROTRApp.this).setDryRun(true);
        } else {
            AnalyticsTracker.getInstance().init(getTracker(TrackerId.APP_TRACKER));
        }

        CrashlyticsInitializer.initCrashlytics();

        // Makes Glide store its request under this id instead of the plain view tag, which leaves
        // setTag free for the app's own use.
        ViewTarget.setTagId(R.id.glide_tag);
        filesDirPath = getFilesDir().getAbsolutePath();
        // Called only so the singleton is created during startup.
        EmojiManager.getInstance();
        AppSettings.getInstance().setContext(appContext);

        // Without a handler, RxJava rethrows errors that no subscriber can receive, which crashes
        // the process; here they are only printed.
        RxJavaPlugins.setErrorHandler(Throwable::printStackTrace);
        // The service is started here only on API levels below N_MR1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            startService(new Intent(this, DrotrService_.class));
        }
    }

    public static String getFilesDirPath() {
        return filesDirPath;
    }

    /**
     * Synchronized so two threads asking for the same id cannot both create a tracker. APP_TRACKER
     * is configured from the app_tracker XML resource, and the only other id, GLOBAL_TRACKER, is
     * built from a tracking id string.
     */
    public synchronized Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = trackerId == TrackerId.APP_TRACKER
                    ? analytics.newTracker(R.xml.app_tracker)
                    : analytics.newTracker("UA-XXXXXXXX-X");
            trackers.put(trackerId, tracker);

        }
        return trackers.get(trackerId);
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onBackground() {
        Log.d(TAG, "onAppBackgrounded() called");
        inForeground = false;
    }

    @Override
    public void onForeground() {
        Log.d(TAG, "onAppForegrounded() called");
        inForeground = true;
    }

    private void initLifecycleTracker(ForegroundTracker lifecycleTracker) {
        lifecycleTracker.addDelegate(this);

        registerActivityLifecycleCallbacks(lifecycleTracker);
        registerComponentCallbacks(lifecycleTracker);
    }

    /**
     * Before onCreate, lifecycleTracker is null and the listener is dropped rather than kept for
     * later.
     */
    public void addListener(AppStateListener delegate) {
        if (lifecycleTracker != null) {
            lifecycleTracker.addDelegate(delegate);
        }
    }

    public void removeListener(AppStateListener delegate) {
        if (lifecycleTracker != null) {
            lifecycleTracker.removeDelegate(delegate);
        }
    }
}
