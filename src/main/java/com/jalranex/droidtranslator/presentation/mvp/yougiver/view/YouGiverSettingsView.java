/*
 * Operations the settings presenter calls on its screen. The int parameters are Android resource
 * ids for strings or drawables, and the list methods take display names.
 */
package com.jalranex.droidtranslator.presentation.mvp.yougiver.view;

import java.util.List;

public interface YouGiverSettingsView {

   void setToolbar(int titleId, int iconId);
   void showToast(int messageId);
   void showLoading(boolean show);
   void showProfile(String userName, String country, String city, String address, String phone);
   void showCountryList(List<String> countries);
   void showCityList(List<String> cities);
   void openUrl(String url);
   void setCountry(String country);
   void setCity(String city);
   void setUserName(String userName);
   void setEmail(String email);
   void close();
   void showMessage(int messageId);

}
