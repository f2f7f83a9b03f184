/*
 * Provides a single process-wide RoomManager whose collaborators are filled in before init runs,
 * and moves syncRooms off the calling thread. getInstance_ creates the instance on first call from
 * the application context, wires the connection and users managers, then calls init. Because
 * notifyLogin calls syncRooms, the blocking REST sync runs on a background task instead of the
 * EventBus posting thread.
 */
package com.jalranex.droidtranslator.xmpp;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RoomManager_
        extends RoomManager
{

    private Context context_;
    private static RoomManager_ instance_;

    private RoomManager_(Context context) {
        context_ = context;
    }

    public static RoomManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view notifier is cleared during construction and restored afterwards.
            OnViewChangedNotifier _contextRef = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RoomManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(_contextRef);
        }
        return instance_;
    }

    /**
     * Order matters: both managers must be set before init, which checks the login state through
     * mConnectionManager.
     */
    private void init_() {
        mConnectionManager = ConnectionManager_.getInstance_(context_);
        mUsersManager = UsersManager_.getInstance_(context_);
        init();
    }

    @Override
    public void syncRooms() {
        // Queued with a 500 ms delay; any Throwable is handed to the default uncaught exception
        // handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500, "") {


            @Override
            public void execute() {
                try {
                    RoomManager_.super.syncRooms();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
