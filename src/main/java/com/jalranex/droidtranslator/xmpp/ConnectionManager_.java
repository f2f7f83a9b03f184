/*
 * Lazily created process-wide instance of ConnectionManager that holds the application context.
 * getInstance_ builds it on the first call, swapping out the view-change notifier and restoring it
 * afterwards; later calls return the same object whatever context is passed.
 */
package com.jalranex.droidtranslator.xmpp;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConnectionManager_ extends ConnectionManager {
    private Context context_;
    private static ConnectionManager_ instance_;
    
    private ConnectionManager_(Context context) {
        context_ = context;
    }

    public static ConnectionManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Stores the application context rather than the one passed in, so the instance does
            // not hold an Activity.
            instance_ = new ConnectionManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }
}
