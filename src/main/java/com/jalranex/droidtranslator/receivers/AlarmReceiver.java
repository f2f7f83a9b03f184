package com.jalranex.droidtranslator.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalranex.droidtranslator.model.events.internal.AutoReplyStateChanged;
import com.jalranex.droidtranslator.session.AppSettings;

import org.greenrobot.eventbus.EventBus;

/**
 * The alarm AutoReplyActivity sets for the end of the auto-reply period: both auto-reply flags
 * are switched off and listeners (the drawer) learn that auto-reply is no longer active.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_AUTO_REPLY_ALARM = "com.jalranex.droidtranslator.auto_reply_alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_AUTO_REPLY_ALARM.equals(intent.getAction())) {
            return;
        }
        AppSettings settings = AppSettings.getInstance();
        settings.setAutoReplyMessages(false);
        settings.setAutoReplyCalls(false);
        EventBus.getDefault().post(new AutoReplyStateChanged(false));
    }
}
