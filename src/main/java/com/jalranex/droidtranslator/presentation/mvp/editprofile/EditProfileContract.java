/*
 * Callbacks that an edit-profile view sends to its presenter: lifecycle, the save, cancel and
 * add-languages buttons, and changes to country and languages.
 */
package com.jalranex.droidtranslator.presentation.mvp.editprofile;

public interface EditProfileContract {

    void onViewCreated();

    void onSaveClicked();

    void onCancelClicked();

    void onAddLanguagesClicked();

    void onCountryChanged(String code);

    void onNativeLanguageChanged(String language);

    void onLanguagePickerRequested();

    void onProfileLoaded();

    void onAdditionalLanguagesChanged(String[] languages);
}
