/*
 * Retrofit definition of one GET request to v2 under the client's base URL. It passes the key,
 * source and target languages and the text as query parameters and parses a TranslationResponse.
 */
package com.jalranex.drotrlocal.translate;

import com.jalranex.drotrlocal.model.TranslationResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TranslateApi {

    @GET("v2")
    Call<TranslationResponse> translate(@Query("key")     String key,
                                                 @Query("source")  String source,
                                                 @Query("target")  String target,
                                                 @Query("q")       String query);

}
