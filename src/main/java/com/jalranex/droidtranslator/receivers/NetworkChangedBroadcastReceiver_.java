package com.jalranex.droidtranslator.receivers;

import android.content.Context;
import android.content.Intent;

import org.androidannotations.api.BackgroundExecutor;

/**
 * The receiver as registered in code (DrotrService, API 24 and up). The connectivity probe does
 * network I/O, so it runs on BackgroundExecutor instead of the main thread that delivers the
 * broadcast.
 */
public final class NetworkChangedBroadcastReceiver_
        extends NetworkChangedBroadcastReceiver
{

    private Context context_;

    private void init_(Context context) {
        this.context_ = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        init_(context);
        super.onReceive(context, intent);
    }

    /**
     * Errors are passed to the default uncaught-exception handler.
     */
    @Override
    public void checkInternetConnection(final Context context) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NetworkChangedBroadcastReceiver_.super.checkInternetConnection(context);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }
}
