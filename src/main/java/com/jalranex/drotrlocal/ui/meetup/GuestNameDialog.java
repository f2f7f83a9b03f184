package com.jalranex.drotrlocal.ui.meetup;

import android.os.Bundle;

import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.helper.CommonHelper;

/**
 * Presentation-слой: имя и язык гостя.
 * При нажатии «продолжить» скрывает клавиатуру и передаёт имя и язык в GuestNameCallback.
 */
public class GuestNameDialog extends BaseProfileFragment {

    private GuestNameCallback callback;

    /**
     * name is the trimmed input; language is the display name shown on screen.
     */
    public interface GuestNameCallback {
        void onGuestNameEntered(String name, String language);
    }

    public static GuestNameDialog newInstance(GuestNameCallback callback) {
        GuestNameDialog fragment = new GuestNameDialog();
        fragment.callback = callback;
        return fragment;
    }

    /**
     * A new guest starts with empty fields.
     */
    @Override
    protected void setupContent(Bundle savedInstanceState) {
    }

    @Override
    protected int getNameLabelRes() { return R.string.guest_name; }

    @Override
    protected int getLanguageLabelRes() { return 0; }

    @Override
    protected int getNameHintRes() { return R.string.guest_name_hint; }

    @Override
    protected int getLanguageHintRes() { return 0; }

    @Override
    protected int getSaveTextRes() { return R.string.continue_word; }

    @Override
    protected void onSave() {
        CommonHelper.hideKeyboard(getActivity());
        if (callback != null) {
            callback.onGuestNameEntered(nameInput.getText().toString().trim(), languageText.getText().toString());
        }
    }
}
