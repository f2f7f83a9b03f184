/*
 * Base for profile screens that share one layout with a name field, a language chooser and an
 * action button. onViewCreated binds the views, then fills labels, hints and the button from the
 * subclass's resource hooks, and only then calls setupContent so the subclass can load data into
 * views that are already prepared. A tap on the chooser opens LanguageDialogFragment over
 * LanguageCatalog's language names, and a pick shows that language's flag and name. A tap on the
 * action button calls the subclass's onSave.
 */
package com.jalranex.drotrlocal.ui.meetup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.drotrlocal.helper.LabelHelper;
import com.jalranex.drotrlocal.logging.LanguageCatalog;
import com.jalranex.drotrlocal.ui.dialog.BaseDialogFragment;
import com.jalranex.drotrlocal.ui.dialog.LanguageDialogFragment;

/**
 * Базовый Presentation-слой для экранов профиля Meetup: имя и язык.
 */
public abstract class BaseProfileFragment extends Fragment {

    /**
     * These fields are package-private so subclasses in this package can fill them in
     * setupContent. They are set in bindViews before setupContent runs.
     */
    TextView nameLabel;
    TextView languageLabel;
    EditText nameInput;
    ImageView flagIcon;
    TextView languageText;
    FrameLayout languageChooser;
    TextView actionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.jalranex.drotrlocal.R.layout.fragment_common_profile_meetup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupContent(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // === Хуки для наследников ===
    protected abstract void setupContent(Bundle savedInstanceState);

    /**
     * Each resource hook returns a string resource id. A value of 0 or less falls back to
     * name_default or language_default. For getSaveTextRes it hides the action button instead.
     */
    protected abstract int getNameLabelRes();

    protected abstract int getLanguageLabelRes();

    protected abstract int getNameHintRes();

    protected abstract int getLanguageHintRes();

    protected abstract int getSaveTextRes();

    /**
     * Reached only from a tap on the action button, which is visible only when getSaveTextRes
     * returned a positive id.
     */
    protected abstract void onSave();

    // === Общая логика ===
    private void bindViews(View view) {
        actionButton     = view.findViewById(com.jalranex.drotrlocal.R.id.tv_action);
        flagIcon        = view.findViewById(com.jalranex.drotrlocal.R.id.iv_flag_language);
        languageText    = view.findViewById(com.jalranex.drotrlocal.R.id.tv_language);
        nameInput        = view.findViewById(com.jalranex.drotrlocal.R.id.et_name);
        languageChooser = view.findViewById(com.jalranex.drotrlocal.R.id.fl_choose_language);
        nameLabel       = view.findViewById(com.jalranex.drotrlocal.R.id.tv_name_label);
        languageLabel   = view.findViewById(com.jalranex.drotrlocal.R.id.tv_lang_label);

        // Метки
        int nameLabelId = getNameLabelRes();
        // Example: a subclass returning 0 here gets R.string.name_default as the label instead of
        // an empty one.
        if (nameLabelId > 0) {
            nameLabel.setText(nameLabelId);
        } else {
            nameLabel.setText(com.jalranex.drotrlocal.R.string.name_default);
        }

        // Хинты
        int hintId = getNameHintRes();
        if (hintId > 0) {
            nameInput.setHint(hintId);
        } else {
            nameInput.setHint(com.jalranex.drotrlocal.R.string.name_default);
        }

        // Метки
        int langLabelId = getLanguageLabelRes();
        if (langLabelId > 0) {
            languageLabel.setText(langLabelId);
        } else {
            languageLabel.setText(com.jalranex.drotrlocal.R.string.language_default);
        }

        // Хинты
        int langHintId = getLanguageHintRes();
        if (langHintId > 0) {
            languageText.setHint(langHintId);
        } else {
            languageText.setHint(com.jalranex.drotrlocal.R.string.language_default);
        }

        // Кнопка
        int saveTextId = getSaveTextRes();
        if (saveTextId > 0) {
            actionButton.setText(saveTextId);
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        // Клики
        languageChooser.setOnClickListener(v -> openLanguagePicker());
        actionButton.setOnClickListener(v -> onSave());
    }

    private void openLanguagePicker() {
        LanguageDialogFragment dialog = LanguageDialogFragment.newInstance(LanguageCatalog.getInstance().getLanguageNames(), 102);
        dialog.setListener(new BaseDialogFragment.OnLanguageSelectedListener() {
            // Both callbacks end with dialog.dismiss(). A selection also updates the flag and the
            // language text.
            @Override
            public void onLanguageSelected(String languageName) {
                showLanguage(languageName);
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }

        });
        // The dialog is shown only when getFragmentManager() is non-null; otherwise the tap does nothing.
        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), "");
        }
    }

    /**
     * Converts the chosen display name to a language code, then to a flag code, and loads that
     * flag. The flag icon is made visible here because a subclass may have hidden it when no
     * language was stored.
     */
    private void showLanguage(String languageName) {
        String langCode = LanguageCatalog.getInstance().getLanguageCode(languageName);
        String isoCode = LanguageCatalog.getFlagCode(langCode);
        flagIcon.setVisibility(View.VISIBLE);
        LabelHelper.loadFlag(getContext(), isoCode, flagIcon);
        languageText.setText(languageName);
    }
}
