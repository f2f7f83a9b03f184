/*
 * Creates one MessagesManager subclass instance on the first getInstance_ call. It fills that
 * instance's dependencies from other shared instances and then calls init(). Later calls return
 * the same object.
 */
package com.jalranex.droidtranslator.xmpp;

import android.content.Context;

import com.jalranex.droidtranslator.util.NotificationHelper_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Single shared instance built on the application context, so no Activity context is held.
 */
public final class MessagesManager_
        extends MessagesManager
{

    /**
     * The application context, kept only so that init_ can hand it on.
     */
    private Context context_;
    private static MessagesManager_ instance_;

    private MessagesManager_(Context context) {
        context_ = context;
    }

    /**
     * The context is used only on the first call; later calls ignore it.
     */
    public static MessagesManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current notifier is cleared while the instance is built and restored afterwards,
            // so building it does not notify a view that is being set up.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MessagesManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * The dependencies are assigned before init(), which needs mConnectionManager and mContext.
     */
    private void init_() {
        mContext = context_;
        notificationHelper = NotificationHelper_.getInstance(context_);
        mUsersManager = UsersManager_.getInstance_(context_);
        mConnectionManager = ConnectionManager_.getInstance_(context_);
        mRoomManager = RoomManager_.getInstance_(context_);
        init();
    }

}
