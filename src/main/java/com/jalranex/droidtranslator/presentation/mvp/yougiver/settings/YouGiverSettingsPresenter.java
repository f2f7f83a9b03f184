/*
 * Contract for the settings screen presenter: start loads the data, the show and select methods
 * drive the country and city pickers, and saveProfile sends the edited profile.
 */
package com.jalranex.droidtranslator.presentation.mvp.yougiver.settings;

import com.jalranex.droidtranslator.presentation.mvp.VoidAction;

public interface YouGiverSettingsPresenter extends VoidAction {

    void start();

    void selectCountry(String country);

    void saveProfile(String userName, String country, String city, String address, String phone, boolean needToShare);

    void showCity(String city);

    void cancel();

    void showCountries();

    void showCities();

    void openWebsite();

}
