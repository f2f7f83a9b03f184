/*
 * Translates text through the Google Translate v2 REST endpoint with Retrofit and Gson. One lazily
 * created instance holds a Retrofit interface over an OkHttp client with 30-second connect and
 * read timeouts, and its base URL is passed through ConfigurationHelper.backend along with the
 * path it replaces. translate makes one GET per call on the calling thread and reads
 * data.translations[0].translatedText from the JSON answer. HTTP errors, missing fields and IO or
 * runtime exceptions are logged and come back as null.
 */
package com.jalranex.droidtranslator.util;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalranex.droidtranslator.xmpp.ConfigurationHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Text translation with Google Translate v2 (GET language/translate/v2, plain-text format),
 * blocking the calling thread. The stand-in backend setting (ConfigurationHelper) replaces Google's
 * host.
 */
public class GoogleTranslator {
    private static final String TAG = "GoogleTranslator";

    private static final String BASE_URL = "https://www.googleapis.com/language/translate/";
    private static final String API_KEY = "YOUR_API_KEY";

    private static GoogleTranslator instance;

    private final TranslateV2 api;

    /**
     * Retrofit resolves "v2" against the base URL and sends each parameter as a query value.
     * Translating "Hello" from en to de against BASE_URL therefore requests language/translate/v2
     * with source=en, target=de, format=text and q=Hello.
     */
    interface TranslateV2 {
        @GET("v2")
        Call<JsonObject> translate(@Query("key") String key,
                                   @Query("source") String source,
                                   @Query("target") String target,
                                   @Query("format") String format,
                                   @Query("q") String text);
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances, each with its own
     * client.
     */
    public static synchronized GoogleTranslator getInstance() {
        if (instance == null) {
            instance = new GoogleTranslator();
        }
        return instance;
    }

    private GoogleTranslator() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        api = new Retrofit.Builder()
                .baseUrl(ConfigurationHelper.backend(BASE_URL, "language/translate/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(TranslateV2.class);
    }

    /**
     * The text translated from the source language into the target language (language codes such
     * as "en" or "de"), or null when the service cannot be reached or refuses the request.
     */
    public String translate(String sourceLanguage, String targetLanguage, String text) {
        try {
            // execute() blocks until the answer arrives or a timeout passes, so translate must run
            // off the main thread.
            Response<JsonObject> response = api.translate(API_KEY, sourceLanguage, targetLanguage, "text", text).execute();
            JsonObject body = response.body();
            // Retrofit leaves body() null for non-2xx answers. A 2xx answer without a data object
            // is also logged with its status code.
            if (!response.isSuccessful() || body == null || !body.has("data")) {
                Log.e(TAG, "translate: HTTP " + response.code());
                return null;
            }
            JsonArray translations = body.getAsJsonObject("data").getAsJsonArray("translations");
            if (translations == null || translations.size() == 0) {
                return null;
            }
            return translations.get(0).getAsJsonObject().get("translatedText").getAsString();
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException as well turns unexpected JSON shapes, such as a non-array
            // translations or a missing translatedText, into null instead of a crash.
            Log.e(TAG, "translate", e);
            return null;
        }
    }
}
