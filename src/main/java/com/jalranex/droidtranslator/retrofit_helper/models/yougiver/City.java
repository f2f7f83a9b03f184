/*
 * Gson fills only the name of each entry; any other keys in the reply are dropped.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.yougiver;

/**
 * One entry of v1/locations/all_cities.
 */
public class City {
    private String name;

    public String getName() {
        return name;
    }
}
