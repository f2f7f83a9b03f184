/*
 * Retrofit interface for a location REST service; each GET returns an RxJava Observable that emits
 * the whole parsed list.
 */
package com.jalranex.droidtranslator.retrofit_helper;

import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.City;
import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.Country;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IYouGiverAPI {

    @GET("v1/locations/all_countries")
    Observable<List<Country>> getAllCountries(@Query("locale") String locale);

    /**
     * Both values become URL query parameters, and the country code is sent as cc.
     */
    @GET("v1/locations/all_cities")
    Observable<List<City>> getCities(@Query("cc") String countryCode, @Query("locale") String locale);


}
