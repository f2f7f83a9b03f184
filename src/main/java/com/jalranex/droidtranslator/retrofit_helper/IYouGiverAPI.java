package com.jalranex.droidtranslator.retrofit_helper;

import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.City;
import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.Country;

import io.reactivex.l;

import java.util.List;

import retrofit2.b.f;
import retrofit2.b.t;

public interface IYouGiverAPI {

    /**
     * Both endpoints take the locale as a query parameter, and getCities also filters by country
     * code.
     */
    @f(a = "v1/locations/all_countries")
    l<List<Country>> getAllCountries(@t(a = "locale") String locale);

    @f(a = "v1/locations/all_cities")
    l<List<City>> getCities(@t(a = "cc") String countryCode, @t(a = "locale") String locale);


}
