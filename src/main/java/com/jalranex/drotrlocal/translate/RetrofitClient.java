package com.jalranex.drotrlocal.translate;

import retrofit2.m;

public class RetrofitClient {

    private static m retrofit = null;

    public static  m getService(){

        // Built on the first call and reused afterwards, so every caller shares one base URL.
        if(retrofit == null){

            retrofit = new m.a_2()
                    .a("https://www.googleapis.com/language/translate/")
                    .a(retrofit2.a.a.a_2.a())
                    .a();

        }

        return retrofit;
    }
}
