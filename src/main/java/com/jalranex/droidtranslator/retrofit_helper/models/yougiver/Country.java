package com.jalranex.droidtranslator.retrofit_helper.models.yougiver;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of v1/locations/all_countries. The country code is what all_cities takes as cc.
 */
public class Country {
    private String id;
    private String name;
    @SerializedName("country_code")
    private String countryCode;

    public Country(String id, String name, String countryCode) {
        this.id = id;
        this.name = name;
        this.countryCode = countryCode;
    }

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
