/*
 * Lazily builds one shared Retrofit instance with Gson conversion. Its base URL is the
 * drotr.backend system property, or a default host, followed by language/translate/.
 */
package com.jalranex.drotrlocal.translate;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static Retrofit retrofit = null;

    public static  Retrofit getService(){

        // Built on the first call only, so later changes to the property are ignored.
        if(retrofit == null){

            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("drotr.backend", "https://www.googleapis.com/") + "language/translate/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

        }

        return retrofit;
    }
}
