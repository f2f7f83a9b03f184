/*
 * Lazy singleton subclass of NotificationHelper. The first getInstance call builds the only
 * instance from the application context and fills the inherited notificationManager and context
 * fields in init(). Later calls return that instance and ignore their context argument.
 */
package com.jalranex.droidtranslator.util;

import android.app.NotificationManager;
import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotificationHelper_ extends NotificationHelper {

    private static NotificationHelper_ instance;

    private Context _context;

    private NotificationHelper_(Context context) { this._context = context; }

    public static NotificationHelper_ getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to an activity.
            instance = new NotificationHelper_(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(previous);
        }
        return instance;
    }

    private void init() {
        notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        context = _context;
    }

}
