/*
 * Service subclass that fills the four XMPP manager fields inherited from DrotrService before the
 * parent's onCreate runs.
 */
package com.jalranex.droidtranslator.services;

import android.annotation.SuppressLint;

import com.jalranex.droidtranslator.xmpp.CallsManager_;
import com.jalranex.droidtranslator.xmpp.ConnectionManager_;
import com.jalranex.droidtranslator.xmpp.MessagesManager_;
import com.jalranex.droidtranslator.xmpp.UsersManager_;

@SuppressLint("Registered")
public final class DrotrService_ extends DrotrService
{

    @Override
    public void onCreate() {
        // The managers are assigned before super.onCreate(), so they are already set when
        // DrotrService.onCreate executes.
        initExecutors();
        super.onCreate();
    }

    private void initExecutors()
    {
        connectionManager = ConnectionManager_.getInstance_(this);
        usersManager = UsersManager_.getInstance_(this);
        callsManager = CallsManager_.getInstance_(this);
        messagesManager = MessagesManager_.getInstance_(this);
    }

}
