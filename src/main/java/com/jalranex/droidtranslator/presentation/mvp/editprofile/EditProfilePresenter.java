/*
 * Drives an edit-profile screen. It loads the current user off the main thread, fills the view
 * from that user, and pushes each edit into a ProfileModelImpl that it creates itself. Each change
 * callback, and each save that passes validation, runs collectFormData. That method copies the
 * remaining form fields into the model and calls model.save(). The model's selected-languages list
 * is shared state: showLanguages fills and marks it after the load, and languageNames reads it.
 */
package com.jalranex.droidtranslator.presentation.mvp.editprofile;

import android.widget.Toast;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.executors.DbExecutor;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.dicts.GendersDictionary;
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.presentation.mvp.profile.ProfileModel;
import com.jalranex.droidtranslator.presentation.mvp.profile.ProfileModelImpl;
import com.jalranex.droidtranslator.presentation.mvp.avatar.AvatarView;
import com.jalranex.droidtranslator.util.AppUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class EditProfilePresenter extends BasePresenter2 implements EditProfileContract {

    private final AvatarView view;
    private final ProfileModel model;
    /**
     * Maps gender codes to display names and back; bindUser and collectFormData both use it.
     */
    private GendersDictionary gendersDictionary;

    public EditProfilePresenter(AvatarView view, GendersDictionary gendersDictionary) {
        this.view = view;
        model = new ProfileModelImpl();
        this.gendersDictionary = gendersDictionary;
    }

    @Override
    public void onViewCreated() {
        showUserProfile();
    }

    @Override
    public void onSaveClicked() {
        // Only the name is validated. On success the form is saved before the view is finished;
        // otherwise the incorrect-name string resource is passed to the view with
        // Toast.LENGTH_LONG.
        if (isFormValid()) {
            collectFormData();
            view.finish();
        } else {
            view.setCropSize(R.string.incorrectNameAlert, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onCancelClicked()
    {
        view.finish();
    }

    @Override
    public void onAddLanguagesClicked() {
        view.hideKeyboard();
    }

    @Override
    public void onCountryChanged(String country) {
        // The code is lower-cased before it is stored and before the flag path is built. For
        // example, "DE" becomes "de" and the path ends in flags/de.png. The country must be
        // non-null.
        String code = country.toLowerCase();
        model.setCountry(code);
        showCountryFlag(code);
        collectFormData();
    }

    @Override
    public void onNativeLanguageChanged(String language) {
        model.setLanguage(language);
        view.setTitle(model.getLanguagesDictionary().getLanguageDisplayName(language));
        collectFormData();
    }

    @Override
    public void onLanguagePickerRequested() {
        // Passes the edited native language, or the stored one if none was chosen.
        view.showError(model.getLanguage());
    }

    @Override
    public void onProfileLoaded() {
        view.showImages(model.getAdditionalLanguages());
    }

    @Override
    public void onAdditionalLanguagesChanged(String[] languages) {
        // A null array is ignored. Otherwise the list is backed by the array, so the hint text,
        // the model and the save all see the same codes.
        if (languages != null) {
            List<String> l = Arrays.asList(languages);
            view.setHint(languageNames(l));
            model.setAdditionalLanguages(l);
            collectFormData();
        }
    }

    /**
     * Builds comma-separated display names in the order of the selected-languages list, not the
     * order of langs, and skips codes missing from that list. With entries en, fr, de and langs
     * [de, en], the result is en's name, ", ", then de's name. No matches give an empty string.
     */
    private String languageNames(List<String> langs) {
        StringBuilder builder = new StringBuilder();
        List<LanguagesDictionary.Lang> additionalLanguages = new ArrayList<>();
        List<LanguagesDictionary.Lang> all = model.getSelectedLanguages();

        for (int i = 0; i < all.size(); i++) {
            if (langs.contains(all.get(i).getTwoCharCode())) {
                additionalLanguages.add(all.get(i));
            }
        }

        for (int i = 0; i < additionalLanguages.size(); i++) {
            builder.append(additionalLanguages.get(i).getDisplayName());
            if (i != additionalLanguages.size() - 1) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    private void showUserProfile() {
        // getUser runs on the database executor and bindUser runs on the main thread; the
        // subscription goes to addDisposable. Model calls that read the stored user directly need
        // this load to finish first.
        addDisposable(Observable
                .fromCallable(UserProvider.create(model))
                .subscribeOn(Schedulers.from(DbExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> bindUser(user)));
    }

    /**
     * Fills the form from the loaded user; the name is passed on only when it is non-empty.
     * showLanguages runs last and also prepares the selected-languages list.
     */
    private void bindUser(User user) {
        view.showProgress();
        String gender = gendersDictionary.getGenderDisplayName(user.getGender());
        view.showRecipients(gender, gendersDictionary.getGenders());
        view.setTimestamp(user.getBirthdate());
        if (!user.getName().isEmpty()) view.showImageUrl(user.getName());
        view.setCaption(user.getUserId());
        showCountryFlag(user.getCountry());
        showLanguages(user.getLanguage(), user.getAdditionalLanguages());
        view.showEmptyState();
    }

    private void showCountryFlag(String country) {
        view.showContact(flagUrl(country), model.getCountryDisplayName(country));
    }

    private String flagUrl(String country) {
        return "file:///android_asset/flags/" + country + ".png";
    }

    private void showLanguages(String language, List<String> additionalLanguages) {
        String nativeLangDisplayName = model.getLanguagesDictionary().getLanguageDisplayName(language);
        view.setTitle(nativeLangDisplayName);

        // Appends the whole dictionary; the loop below filters and marks these entries in place.
        model.getSelectedLanguages().addAll(model.getLanguages());

        // the native language is not offered as an additional one
        if (nativeLangDisplayName != null) {
            for (int i = 0; i < model.getSelectedLanguages().size(); i++) {
                // Uses equals, so only the entry whose display name matches the native one is
                // dropped.
                if (model.getSelectedLanguages().get(i).getDisplayName().equals(nativeLangDisplayName)) {
                    model.getSelectedLanguages().remove(i);
                    // Stepping back after remove stops the entry that shifted into index i from
                    // being skipped.
                    i--;
                    continue;
                }

                if (additionalLanguages != null && !additionalLanguages.isEmpty()) {
                    if (additionalLanguages.contains(model.getSelectedLanguages().get(i).getTwoCharCode())) {
                        model.getSelectedLanguages().get(i).setSelected(true);
                    }
                }
            }
        }

        view.setHint(languageNames(additionalLanguages));
    }

    private void collectFormData() {
        String dob = view.getLanguage();
        // The birthdate text is read from view.getLanguage(). An empty or unparsable text gives a
        // null birthdate.
        Date date = AppUtils.parseDate(dob);
        model.setBirthdate(date != null ? date.getTime() : null);
        model.setAvatarBitmap(view.captureBitmap());
        model.setName(view.getCaption().trim());
        String code = gendersDictionary.getGenderCode(view.getDisplayName());
        // A code equal to view.getGenderHint() becomes null, which setGender stores as empty.
        if (code != null && code.equals(view.getGenderHint())) {
            code = null;
        }
        model.setGender(code);
        model.setAvatarFile(view.getImageFile());
        // The model decides what changed; save posts an update only if some field differs.
        model.save();
    }

    private boolean isFormValid() {
        // Invalid when the trimmed name is empty or the untrimmed name contains "@". So "  " and
        // "a@b" fail, and "Ann" passes.
        return !(view.getCaption().trim().isEmpty() || view.getCaption().contains("@"));
    }
}
