package com.jalranex.droidtranslator.xmpp;

import android.content.Context;

import org.androidannotations.api.a.c;

public final class ConnectionManager_ extends ConnectionManager {
    private Context context_;
    private static ConnectionManager_ instance_;
    
    private ConnectionManager_(Context context) {
        context_ = context;
    }

    public static ConnectionManager_ getInstance_(Context context) {
        if (instance_ == null) {
            c previousScope = c.a((c) null);
            instance_ = new ConnectionManager_(context.getApplicationContext());
            instance_.init_();
            c.a(previousScope);
        }
        return instance_;
    }

    private void init_() {
    }
}
