/*
 * Holds the stored user, loaded lazily from UserRepository, next to an editedUser that collects
 * staged edits; additional languages and the avatar file live in separate fields. save compares
 * each staged value with the stored one and copies differences into the stored user. It sends an
 * analytics event per changed field and, if anything changed, posts one UpdateAccount on the
 * default EventBus. getUser must run before getAdditionalLanguages, getLanguage and save, because
 * they read the cached user directly.
 */
package com.jalranex.droidtranslator.presentation.mvp.profile;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.dicts.CountriesDictionary;
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary;
import com.jalranex.droidtranslator.model.events.account.UpdateAccount;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter;
import com.jalranex.droidtranslator.util.AnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ProfileModelImpl extends BasePresenter implements ProfileModel {

    private final static String TAG = "TAG_" + ProfileModelImpl.class.getSimpleName();

    private final LanguagesDictionary languagesDictionary;
    private final CountriesDictionary countriesDictionary;
    private User user;
    /**
     * Starts as a User built from an empty string; save treats an empty country, about, language
     * or name as not edited.
     */
    private User editedUser;
    private File avatarFile;
    /**
     * Handed out by reference through getSelectedLanguages; the presenter fills, filters and marks
     * it.
     */
    private List<LanguagesDictionary.Lang> selectedLanguages;
    /**
     * Stays null until setAdditionalLanguages is called; null means the list was not edited.
     */
    private List<String> additionalLanguages;

    public ProfileModelImpl() {
        languagesDictionary = LanguagesDictionary.getInstance(context);
        countriesDictionary = CountriesDictionary.getInstance();
        editedUser = new User("");
        selectedLanguages = new ArrayList<>();
    }

    @Override
    public User getUser() {
        // Loaded once. Later calls return the same object, which save then updates in place.
        if (user == null) {
            user = UserRepository.INSTANCE.getCurrentUser();
        }
        return user;
    }

    @Override
    public List<String> getAdditionalLanguages() {
        // A null or empty edited list falls back to the stored user's list. For example, after
        // setting [] the stored list is returned.
        return additionalLanguages != null && !additionalLanguages.isEmpty() ? additionalLanguages : user.getAdditionalLanguages();
    }

    @Override
    public String getLanguage() {
        // An empty edited language falls back to the stored user's language.
        return !editedUser.getLanguage().isEmpty() ? editedUser.getLanguage() : user.getLanguage();
    }

    @Override
    public void setCountry(String country) {
        editedUser.setCountry(country);
    }

    @Override
    public void setName(String name) {
        editedUser.setName(name);
    }

    @Override
    public void setBirthdate(Long birthdate) {
        editedUser.setBirthdate(birthdate);
    }

    @Override
    public void setLanguage(String language) {
        editedUser.setLanguage(language);
    }

    @Override
    public void setAdditionalLanguages(List<String> additionalLanguages) {
        this.additionalLanguages = additionalLanguages;
    }

    @Override
    public void setAvatarFile(File avatarFile) {
        this.avatarFile = avatarFile;
    }

    @Override
    public void setAvatarBitmap(Bitmap avatarBitmap) {

    }

    @Override
    public void setGender(String gender) {
        // Null is stored as "", so save reads it as a cleared gender.
        editedUser.setGender(gender == null ? "" : gender);
    }

    @Override
    public void save() {
        // set when any field differs from the stored user, so that an update is posted
        boolean isDirty = false;

        // The country comparison ignores case, so "de" against "DE" is no change. The event is
        // SetCountry when the stored country was empty, else EditCountry.
        if (!TextUtils.isEmpty(editedUser.getCountry()) && !editedUser.getCountry().equalsIgnoreCase(user.getCountry())) {
            AnalyticsTracker.getInstance().sendEvent("profile user",
                    user.getCountry().isEmpty() ? "SetCountry" : "EditCountry",
                    "MyProfileActivity");
            user.setCountry(editedUser.getCountry());
            isDirty = true;
        }

        // Compared with equals, so even a change of letter case counts. An empty value is
        // ignored.
        if (!TextUtils.isEmpty(editedUser.getAbout()) && !editedUser.getAbout().equals(user.getAbout())) {
            AnalyticsTracker.getInstance().sendEvent("profile user",
                    "AddAbout",
                    "MyProfileActivity");
            user.setAbout(editedUser.getAbout());
            isDirty = true;
        }

        // There are three cases. If both dates are set and differ, the event is EditDateBirth. If
        // only the edited one is set, it is SetDateBirth. If only the stored one is set, the date
        // is cleared with EditDateBirth.
        if (editedUser.getBirthdate() != null) {
            if (user.getBirthdate() != null) {
                if (editedUser.getBirthdate().compareTo(user.getBirthdate()) != 0) {
                    AnalyticsTracker.getInstance().sendEvent("profile user",
                            "EditDateBirth",
                            "MyProfileActivity");
                    user.setBirthdate(editedUser.getBirthdate());
                    isDirty = true;
                }
            } else {
                AnalyticsTracker.getInstance().sendEvent("profile user",
                        "SetDateBirth",
                        "MyProfileActivity");
                user.setBirthdate(editedUser.getBirthdate());
                isDirty = true;
            }
        } else if (user.getBirthdate() != null) {
            AnalyticsTracker.getInstance().sendEvent("profile user",
                    "EditDateBirth",
                    "MyProfileActivity");
            user.setBirthdate(null);
            isDirty = true;
        }

        if (!TextUtils.isEmpty(editedUser.getLanguage()) && !editedUser.getLanguage().equalsIgnoreCase(user.getLanguage())) {
            AnalyticsTracker.getInstance().sendEvent("profile user",
                    "EditNativeLanguage",
                    "MyProfileActivity");
            user.setLanguage(editedUser.getLanguage());
            isDirty = true;
        }

        // A non-empty gender replaces the stored one when they differ, ignoring case. An empty
        // gender clears a non-empty stored gender to "".
        if (!TextUtils.isEmpty(editedUser.getGender())) {
            if (!editedUser.getGender().equalsIgnoreCase(user.getGender())) {
                AnalyticsTracker.getInstance().sendEvent("profile user",
                        "EditGender",
                        "MyProfileActivity");
                user.setGender(editedUser.getGender());
                isDirty = true;
            }
        } else {
            if (!user.getGender().isEmpty()) {
                AnalyticsTracker.getInstance().sendEvent("profile user",
                        "EditGender",
                        "MyProfileActivity");
                user.setGender(editedUser.getGender());
                isDirty = true;
            }
        }

        // The name comparison is case-sensitive, unlike country, language and gender; an empty
        // name is ignored.
        if (!TextUtils.isEmpty(editedUser.getName()) && !editedUser.getName().equals(user.getName())) {
            AnalyticsTracker.getInstance().sendEvent("profile user",
                    "EditName",
                    "MyProfileActivity");
            user.setName(editedUser.getName());
            isDirty = true;
        }

        // Any non-null avatar file counts as a change on every save, without being compared to
        // anything.
        if (avatarFile != null) {
            AnalyticsTracker.getInstance().sendEvent("profile user",
                    "EditAvatar",
                    "MyProfileActivity");
            isDirty = true;
        }

        // The edited languages are not copied into user; they go straight into the posted event.
        if (!additionalLanguagesUnchanged()) {
            AnalyticsTracker.getInstance().sendEvent("profile user",
                    "EditAdditionalLanguage",
                    "MyProfileActivity");
            isDirty = true;
        }

        if (isDirty) {
            // When additionalLanguages is null, the stored user's list is sent instead.
            EventBus.getDefault().post(new UpdateAccount(user.getUserId(), user.getName(), user.getLanguage(), user.getGender(), user.getCountry(), user.getAbout(), user.getBirthdate(), user.getAvatarLastUpdatedTime(), avatarFile, additionalLanguages != null ? additionalLanguages : user.getAdditionalLanguages()));
        }
    }

    // order-insensitive comparison; sorts both lists in place
    private boolean additionalLanguagesUnchanged() {
        List<String> oldList = user.getAdditionalLanguages();

        // No edited list counts as unchanged, and a size difference is a change without sorting.
        // For example, [fr, de] against [de, fr] sorts to equal lists, so it is unchanged.
        if (additionalLanguages == null) {
            return true;
        }

        if (additionalLanguages.size() != user.getAdditionalLanguages().size()) {
            return false;
        }

        Collections.sort(additionalLanguages);
        Collections.sort(oldList);

        return additionalLanguages.equals(oldList);
    }

    @Override
    public List<LanguagesDictionary.Lang> getLanguages() {
        return languagesDictionary.getLanguages();
    }

    @Override
    public String getCountryDisplayName(String code) {
        return countriesDictionary.getCountryDisplayName(code);
    }

    @Override
    public LanguagesDictionary getLanguagesDictionary() {
        return languagesDictionary;
    }

    @Override
    public List<LanguagesDictionary.Lang> getSelectedLanguages() {
        return selectedLanguages;
    }
}
