/*
 * Builds the Retrofit client for the location service once per process and gives the same
 * IYouGiverAPI instance to every caller. The first call sets up an OkHttp client with an
 * authenticator and a silent logging interceptor, then hands it to Retrofit with RxJava2 call
 * adapters and Gson conversion.
 */
package com.jalranex.droidtranslator.retrofit_helper;

import com.jalranex.droidtranslator.retrofit_helper.util_entity.ServerAuthenticator;
import com.jalranex.droidtranslator.xmpp.ConfigurationHelper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class YouGiverRestApiService {
    /**
     * Lazily created cache that stays null until the first getYouGiverRestService call.
     */
    private static IYouGiverAPI youGiverRestAPI;

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two clients.
     */
    public static synchronized IYouGiverAPI getYouGiverRestService() {
        if (youGiverRestAPI == null) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // Logs nothing, so request and response contents stay out of the device log.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            ServerAuthenticator serverAuthenticator = new ServerAuthenticator();

            // OkHttp consults the authenticator when a response demands authentication, and
            // connecting times out after 30 seconds.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .authenticator(serverAuthenticator)
                    .addInterceptor(loggingInterceptor)
                    .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                    .build();

            // The base URL comes from ConfigurationHelper.backend, which receives both a full
            // address and a relative path.
            Retrofit retrofit = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(ConfigurationHelper.backend("https://yougiver.me/api/", "yougiver/api/"))
                    .client(okHttpClient)
                    .build();

            youGiverRestAPI = retrofit.create(IYouGiverAPI.class);
        }
        return youGiverRestAPI;
    }
}
