/*
 * Sends translation requests through a lazily created Retrofit TranslateApi service and reports
 * results through BaseNetworkHelper's callback and logging helpers. translate() issues one
 * asynchronous request and reports its body or its failure. translateToMultiple2 sends one request
 * per target language and collects the joined texts in a shared map. It blocks the calling thread
 * for up to five seconds before reporting whatever has arrived.
 */
package com.jalranex.drotrlocal.helper;

import com.jalranex.drotrlocal.logging.Logger;
import com.jalranex.drotrlocal.callback.ResultCallback;
import com.jalranex.drotrlocal.model.TranslationResponse;
import com.jalranex.drotrlocal.translate.RetrofitClient;
import com.jalranex.drotrlocal.translate.TranslateApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Backend Service for all networking work.
 */

public class TranslationApi extends BaseNetworkHelper {

    private static TranslateApi service;

    /**
     * Built on first use from RetrofitClient's instance and reused afterwards.
     */
    public static TranslateApi getService() {
        if (service == null) {
            service = RetrofitClient.getService().create(TranslateApi.class);
        }

        return service;
    }

    public static void translate(String targetlanguage1, String inputFile, String targetlangauge2, ResultCallback<TranslationResponse> callback) {
        Logger.info("Convers:", " NetworkHelper: makeTranslateResponse ");



        // The arguments are passed to TranslateApi.translate in the order this method receives
        // them.
        Call<TranslationResponse> translateResponse = getService().translate("YOUR_API_KEY", targetlanguage1, inputFile, targetlangauge2);
        // The request runs asynchronously; the callback receives either the response body or the
        // failure's Throwable.
        translateResponse.enqueue(new Callback<TranslationResponse>() {
            @Override
            public void onResponse(Call<TranslationResponse> call, Response<TranslationResponse> response) {
                Logger.info("Convers:", "NetworkHelper: makeTranslateResponse -> onResponse()");
                if (isResponseValid("void makeTranslateRequest()", response, callback)) {
                    notifyCallback("void makeTranslateRequest()", true, null, response.body(), callback);
                } else {
                    notifyCallback("void makeTranslateRequest()", false, emptyResponseError, null, callback);
                }

            }

            @Override
            public void onFailure(Call<TranslationResponse> call, Throwable t) {
                notifyCallback("void makeTranslateRequest()", false, t, null, callback);
            }
        });
    }

    /**
     * With to = ["de", "", "fr"], the latch starts at 3, the empty code counts down at once and
     * two requests are sent. Each request counts down once, whether it succeeds, fails or returns
     * an invalid response, so the wait ends when all have answered or the timeout passes.
     */
    public static void translateToMultiple2(String from, String originalText, List<String> to, ResultCallback<Map<String, String>> callback) {

        final Map<String, String> translations = Collections.synchronizedMap(new HashMap<>());
        final CountDownLatch latch = new CountDownLatch(to.size());

        for (final String langCode : to) {
            // A null or empty code is skipped and its count released, so later codes are still sent.
            if (langCode == null || langCode.isEmpty()) {
                latch.countDown();
                continue;
            }


            Call<TranslationResponse> call = getService().translate("YOUR_API_KEY", originalText, langCode, from);

            call.enqueue(new Callback<TranslationResponse>() {

                @Override
                public void onResponse(Call<TranslationResponse> call, Response<TranslationResponse> response) {
                    try {
                        // isResponseValid reports an invalid response to the callback as a failure
                        // on its own, and that language gets no entry in the map.
                        if (isResponseValid("void translateToMultiple()", response, callback)) {
                            String translation = CommonHelper.joinTranslations(response.body());
                            translations.put(langCode, translation);
                        } else {
                            return;
                        }
                    } finally {
                        // Counting down in finally releases the wait even when the response is
                        // invalid or joining throws.
                        latch.countDown();
                    }
                }

                @Override
                public void onFailure(Call<TranslationResponse> call, Throwable t) {
                    latch.countDown();
                }
            });
        }

        try {
            // The timeout result is ignored: after five seconds the callback gets the map as it
            // stands, reported as success, and responses arriving later still write into the same
            // map. If the wait is interrupted, the callback follows at once.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        notifyCallback("void translateToMultiple()", true, null, translations, callback);
    }
}
