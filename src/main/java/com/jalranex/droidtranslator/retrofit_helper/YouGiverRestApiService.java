package com.jalranex.droidtranslator.retrofit_helper;

import com.jalranex.droidtranslator.retrofit_helper.util_entity.ServerAuthenticator;

import java.util.concurrent.TimeUnit;

import okhttp3.x;

import retrofit2.adapter.rxjava2.g;
import retrofit2.m;

public class YouGiverRestApiService {
    private static IYouGiverAPI youGiverRestAPI;

    /**
     * Builds one shared client on the first call. It is synchronized so that concurrent first
     * callers cannot build two instances.
     */
    public static synchronized IYouGiverAPI getYouGiverRestService() {
        if (youGiverRestAPI == null) {
            okhttp3.a.a_2 loggingInterceptor = new okhttp3.a.a_2();
            // Logs full request and response bodies.
            loggingInterceptor.a(okhttp3.a.a_2.a_3.BODY);
            ServerAuthenticator serverAuthenticator = new ServerAuthenticator();

            x okHttpClient = new x.a_2()
                    .a(serverAuthenticator)
                    .a(loggingInterceptor)
                    .a(30000L, TimeUnit.MILLISECONDS)
                    .a();

            m retrofit = new m.a_2()
                    .a(g.a())
                    .a(retrofit2.a.a.a_2.a())
                    .a("https://yougiver.me/api/")
                    .a(okHttpClient)
                    .a();

            youGiverRestAPI = retrofit.a(IYouGiverAPI.class);
        }
        return youGiverRestAPI;
    }
}
