/*
 * Owner profile screen built on BaseProfileFragment. It supplies the your_name and your_language
 * labels and hints and the common_save text, so the base class shows the action button. Its
 * setupContent loads the stored owner record and pre-fills the name, the language name and the
 * flag. When saved, the values are read back from the views, so whatever the user typed or picked
 * afterwards is what gets passed on.
 */
package com.jalranex.drotrlocal.ui.meetup;

import android.os.Bundle;
import android.view.View;

import com.jalranex.drotrlocal.data.DialogsRepository;
import com.jalranex.drotrlocal.helper.CommonHelper;
import com.jalranex.drotrlocal.helper.LabelHelper;
import com.jalranex.drotrlocal.logging.LanguageCatalog;

/**
 * Presentation-слой: редактирование имени и языка хозяина.
 * При нажатии «сохранить» скрывает клавиатуру и передаёт имя и язык в OnProfileSavedListener.
 */
public class ProfileEditFragment extends BaseProfileFragment {

    private OnProfileSavedListener listener;

    public interface OnProfileSavedListener {
        void onProfileSaved(String name, String language);
    }

    public static ProfileEditFragment newInstance(OnProfileSavedListener listener) {
        ProfileEditFragment fragment = new ProfileEditFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // Calls this class's own private openLanguagePicker, which loads and shows the owner
        // record. The base class's picker dialog still opens from a tap on the chooser.
        openLanguagePicker();
    }

    @Override
    protected int getNameLabelRes() { return com.jalranex.drotrlocal.R.string.your_name; }

    @Override
    protected int getLanguageLabelRes() { return com.jalranex.drotrlocal.R.string.your_language; }

    @Override
    protected int getNameHintRes() { return com.jalranex.drotrlocal.R.string.your_name_hint; }

    @Override
    protected int getLanguageHintRes() { return com.jalranex.drotrlocal.R.string.your_language_hint; }

    @Override
    protected int getSaveTextRes() { return com.jalranex.drotrlocal.R.string.common_save; }

    @Override
    protected void onSave() {
        CommonHelper.hideKeyboard(getActivity());
        if (listener != null) {
            listener.onProfileSaved(getNameText(), getLanguageText());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After onDestroyView(), onSave still runs but has no listener to call.
        listener = null;
    }

    /**
     * A missing owner or null field hides the flag and empties the name. The language text keeps
     * only its hint, so getLanguageText returns an empty string until a language is picked.
     */
    private void openLanguagePicker() {
        DialogsRepository.instance().loadOwnerDialog()
                .subscribe(ownerDialog -> {
                    // Skip the update once the view is gone or the fragment is detached.
                    if ((getView() == null) || (getContext() == null)) {
                        return;
                    }
                    if ((ownerDialog == null) ||
                            (ownerDialog.getSpeakerName() == null) ||
                            (ownerDialog.getText() == null)) {
                        flagIcon.setVisibility(View.GONE);
                        nameInput.setText("");
                        return;
                    }
                    // Language
                    String langCode = ownerDialog.getText();
                    // The view shows the language name, not the code. That name is what onSave
                    // later passes on as the language.
                    languageText.setText(LanguageCatalog.getInstance().getLanguageName(langCode));
                    // Name
                    nameInput.setText(ownerDialog.getSpeakerName());
                    // Flag
                    String iso = LanguageCatalog.getFlagCode(langCode);
                    LabelHelper.loadFlag(getContext(), iso, flagIcon);
                    flagIcon.setVisibility(View.VISIBLE);
                }, Throwable::printStackTrace);
    }

    /**
     * Leading and trailing spaces are removed: "  Name " becomes "Name", and input of only spaces
     * gives "".
     */
    private String getNameText() { return nameInput.getText().toString().trim(); }

    private String getLanguageText() { return languageText.getText().toString(); }
}
