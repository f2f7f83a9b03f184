/*
 * Profile data for the edit screen. It covers reads of the stored user and its languages, setters
 * that stage edits, and save to commit them. It also gives country and language lookups and a
 * mutable list of selectable languages.
 */
package com.jalranex.droidtranslator.presentation.mvp.profile;

import android.graphics.Bitmap;

import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary;

import java.io.File;
import java.util.List;

public interface ProfileModel {

    User getUser();

    List<String> getAdditionalLanguages();

    String getLanguage();

    void setCountry(String country);

    void setName(String name);

    void setBirthdate(Long birthdate);

    void setLanguage(String language);

    void setAdditionalLanguages(List<String> list);

    void setAvatarFile(File file);

    void setAvatarBitmap(Bitmap bitmap);

    void setGender(String gender);

    void save();

    List<LanguagesDictionary.Lang> getLanguages();

    String getCountryDisplayName(String country);

    LanguagesDictionary getLanguagesDictionary();

    List<LanguagesDictionary.Lang> getSelectedLanguages();
}
