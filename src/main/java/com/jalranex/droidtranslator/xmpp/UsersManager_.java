/*
 * Provides a single process-wide UsersManager, created on first call from the application context;
 * init_ sets the connection manager and context before calling init, so init can rely on both
 * fields.
 */
package com.jalranex.droidtranslator.xmpp;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UsersManager_
        extends UsersManager {

    private Context context_;
    private static UsersManager_ instance_;

    private UsersManager_(Context context) {
        context_ = context;
    }

    public static UsersManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier _contextRef = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new UsersManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(_contextRef);
        }
        return instance_;
    }

    private void init_() {
        mConnectionManager = ConnectionManager_.getInstance_(context_);
        mContext = context_;
        init();
    }

}
