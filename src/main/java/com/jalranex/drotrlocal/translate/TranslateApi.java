package com.jalranex.drotrlocal.translate;

import com.jalranex.drotrlocal.model.TranslationResponse;

import retrofit2.b.f;
import retrofit2.b.t;

public interface TranslateApi {

    /**
     * The path v2 is relative to the base URL in RetrofitClient, so the two must change together.
     */
    @f(a = "v2")
    retrofit2.b_2<TranslationResponse> translate(@t(a = "key")     String key,
                                                 @t(a = "source")  String source,
                                                 @t(a = "target")  String target,
                                                 @t(a = "q")       String query);

}
