/*
 * Runs the profile settings screen. start fetches the remote profile and then the country list,
 * replaces an empty country or city with a placeholder, and sends either the profile or the
 * account name and email to the view. The countries and cities fields cache the last lists, so the
 * picker methods can list names and map a chosen name to its country code without a new request.
 * start reads the placeholder text noneOption before loading begins, since the lists and the
 * comparisons use it. Saving builds a new profile from the form, turns the placeholder back into
 * an empty string and sends it, and stores it locally only on a successful response.
 */
package com.jalranex.droidtranslator.presentation.mvp.yougiver.settings;

import android.widget.Toast;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.executors.DbExecutor;
import com.jalranex.droidtranslator.model.StubObject;
import com.jalranex.droidtranslator.model.yougiver.YouGiverProfile;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.presentation.mvp.profile.data.ProfileRepository;
import com.jalranex.droidtranslator.presentation.mvp.yougiver.view.YouGiverSettingsView;
import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.City;
import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.Country;
import com.jalranex.droidtranslator.util.NetworkUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class YouGiverSettingsPresenterImpl extends BasePresenter2 implements YouGiverSettingsPresenter {
   private ProfileRepository repository = new ProfileRepository();
   private YouGiverProfile profile;
   private List<Country> countries;
   private List<City> cities;
   private YouGiverSettingsView view;
   private String userName;
   private String email;
   /**
    * Text of the placeholder entry that stands for no country or city. It is put at the head of
    * the country list and replaced by an empty string on save.
    */
   private String noneOption;

   public YouGiverSettingsPresenterImpl(YouGiverSettingsView view, String userName, String email){
      this.view = view;
      this.userName = userName;
      this.email = email;
   }

   @Override
   public void start(){
      if (getContext() != null) {
         noneOption = getContext().getResources().getString(R.string.yougiver_settings_country_city_none);
      }
      if (view != null){
         view.setToolbar(R.string.yougiver_drawer_sub_title, R.drawable.close);
         if (!NetworkUtils.isNetworkAvailable()){
            view.showToast(R.string.check_network_message);
         }
         loadCountries();
      }
   }

   private void loadCountries(){
      if (view != null){
         view.showLoading(true);
      }
      // The remote profile is fetched first, and the country request is chained after it, so the
      // list arrives only once the profile has been fixed up and stored.
      addDisposable(repository.getProfile()
         .flatMap(response -> {
            if (response != null) {
               profile = response.getProfile();
               // A missing or empty country or city becomes the placeholder, so the view and
               // loadCities can compare against it. The fixed-up profile is then saved locally.
               if (profile.getCountry() == null || profile.getCountry().isEmpty()) {
                  profile.setCountry(noneOption);
               }
               if (profile.getCity() == null || profile.getCity().isEmpty()) {
                  profile.setCity(noneOption);
               }
               repository.saveProfile(response.getProfile());
            }
            // Country names are requested in the device language, e.g. "de" under a German locale.
            return repository.getCountries(Locale.getDefault().getLanguage());
         })
         .subscribe(countries -> {
            this.countries = countries;
            loadCities(profile.getCountry());
            // The placeholder is inserted at index 0 so it heads the picker list that
            // showCountries builds.
            this.countries.add(0, new Country(null, noneOption, null));
            showProfile();
         }, error -> {
            if (view != null) {
               view.showToast(R.string.error_message);
            }
            // On failure, the locally stored profile is used only when no remote profile was
            // received; otherwise the received one is shown.
            if (this.profile == null) {
               loadProfile();
            } else {
               showProfile();
            }
         }));
   }


   /**
    * Finds the code of the country with exactly this name by a linear search, then fetches its
    * cities. The placeholder, or a name not in the list, triggers no request. The result only
    * fills the cities cache; unlike selectCountry, it does not preselect a city.
    */
   private void loadCities(String country){
      if (country.equals(noneOption)){
         return;
      }
      String countryCode = null;
      for (int i = 0; i < countries.size(); ++i){
         if (countries.get(i).getName().equals(country)){
            countryCode = countries.get(i).getCountryCode();
            break;
         }
      }
      if (countryCode == null) {
         return;
      }

      if (view != null){
         view.showLoading(true);
      }

      addDisposable(repository.getCities(countryCode, Locale.getDefault().getLanguage())
         .subscribe(cities -> {
            this.cities = cities;
            if (view != null){
               view.showLoading(false);
            }
         }, error -> {
            if (view != null){
               view.showLoading(false);
            }
         }));
   }


   private void loadProfile(){
      // StubObject stands in for a missing stored profile, since the stream cannot emit null
      addDisposable(Observable.fromCallable((Callable<Object>)
         () -> {
            YouGiverProfile profile = repository.loadProfile();
            if (profile != null) {
               return profile;
            }
            return StubObject.getInstance();
         })
         .subscribeOn(Schedulers.from(DbExecutor.INSTANCE))
         .observeOn(AndroidSchedulers.mainThread())
         .flatMap(result -> {
            // An identity check against the shared stub instance tells a real stored profile apart
            // from none.
            if (result != StubObject.getInstance()) {
               profile = (YouGiverProfile)result;
            }
            return repository.getCountries(Locale.getDefault().getLanguage());
         })
         .subscribe(countries -> {
            this.countries = countries;
            // With no local profile, no cities are loaded, and showProfile falls back to the
            // constructor's name and email.
            if (profile != null) {
               loadCities(profile.getCountry());
            }
            this.countries.add(0, new Country(null, noneOption, null));
            showProfile();
         }, error -> showProfile()));
   }

   /**
    * Hides the loading indicator, then fills the form from the profile. When no profile exists it
    * uses the name and email passed to the constructor instead.
    */
   private void showProfile(){
      if (view == null){
         return;
      }
      view.showLoading(false);
      if (profile != null) {
         view.showProfile(profile.getName(), profile.getCountry(), profile.getCity(), profile.getAddress(), profile.getPhone());
      } else{
         view.setUserName(userName);
         if (!email.contains("@")) {
            view.setEmail(email);
         }
      }
   }

   @Override
   public void cancel() {
      if (view != null){
         view.close();
      }
   }

   @Override
   public void saveProfile(String userName, String country, String city, String address, String phone, boolean needToShare){
      if (view == null){
         return;
      }
      if (!NetworkUtils.isNetworkAvailable()){
         view.showToast(R.string.check_network_message);
         return;
      }
      if (!needToShare){
         view.showMessage(R.string.yougiver_settings_confirm_missing);
         return;
      }
      view.showLoading(true);
      YouGiverProfile profile = new YouGiverProfile();
      profile.setName(userName);
      // Null or the placeholder is sent as an empty string; e.g. a country equal to noneOption
      // goes out as "".
      if (country != null && !country.equals(noneOption)) {
         profile.setCountry(country);
      } else {
         profile.setCountry("");
      }
      if (city != null && !city.equals(noneOption)) {
         profile.setCity(city);
      } else {
         profile.setCity("");
      }
      profile.setAddress(address);
      profile.setPhone(phone);
      addDisposable(repository.updateProfile(profile)
         .doOnNext((Consumer<retrofit2.Response<Void>>) result -> {
            if (result.isSuccessful()){
               repository.saveProfile(profile);
            }
         })
         .subscribe(result -> {
            // The view or context may be gone by the time the response arrives; in that case
            // nothing is shown.
            if (view == null || getContext() == null){
               return;
            }
            view.showLoading(false);
            if (result.isSuccessful()) {
               Toast.makeText(getContext(), getContext().getResources().getString(R.string.user_updated),
                  Toast.LENGTH_LONG).show();
            } else{
               // For an unsuccessful HTTP response, the toast shows the error text followed by the
               // response message.
               Toast.makeText(getContext(), getContext().getResources().getString(R.string.error) + " " +
                  result.message(), Toast.LENGTH_LONG).show();
            }
         }, error -> {
            if (view == null || getContext() == null){
               return;
            }
            view.showLoading(false);
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.error) + " " +
               error.getMessage(), Toast.LENGTH_LONG).show();
         }));
   }


   @Override
   public void selectCountry(String country) {
      if (view != null) {
         view.setCountry(country);
         if (country.equals(noneOption)) {
            view.setCity(noneOption);
            return;
         }
      }
      String countryCode = null;
      for (int i = 0; i < countries.size(); ++i){
         if (countries.get(i).getName().equals(country)){
            countryCode = countries.get(i).getCountryCode();
            break;
         }
      }
      if (countryCode == null) {
         return;
      }

      if (view != null){
         view.showLoading(true);
      }

      addDisposable(repository.getCities(countryCode, Locale.getDefault().getLanguage())
         .subscribe(cities -> {
            this.cities = cities;
            if (view != null){
               view.showLoading(false);
               if (cities != null && cities.size() > 0) {
                  view.setCity(cities.get(0).getName());
               }
            }
         }, error -> {
            if (view != null){
               view.showLoading(false);
            }
         }));
   }

   @Override
   public void showCity(String city){
      if (view != null) {
         view.setCity(city);
      }
   }

   @Override
   public void showCountries() {
      if (view == null || countries == null || countries.size() <= 0) {
         return;
      }
      List<String> sCountries = new ArrayList<>();
      for (int i = 0; i < countries.size(); ++i) {
         sCountries.add(countries.get(i).getName());
      }
      view.showCountryList(sCountries);
   }

   @Override
   public void showCities(){
      if (view == null || cities == null || cities.size() <= 0) {
         return;
      }
      List<String> sCities = new ArrayList<>();
      for (int i = 0; i < cities.size(); ++i) {
         sCities.add(cities.get(i).getName());
      }
      view.showCityList(sCities);
   }

   @Override
   public void openWebsite(){
      if (view == null){
         return;
      }
      if (!NetworkUtils.isNetworkAvailable()){
         view.showToast(R.string.check_network_message);
         return;
      }
      view.openUrl("https://yougiver.me/");
   }

}
