/*
 * Shows a language list on top of BaseLanguageDialog. newInstance copies the languages and the
 * selected position into fragment arguments, and onCreate reads them back into languages and
 * selectedIndex. The overridden bindViews and initViews wire a cancel button and a RecyclerView
 * whose taps report the chosen language to the inherited listener.
 */
package com.jalranex.droidtranslator.presentation.ui.dialog;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.adapters.LanguageAdapter;
import com.jalranex.droidtranslator.presentation.ui.dialogs.BaseLanguageDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @see BaseLanguageDialog
 */

public class ProfileLanguageDialog extends BaseLanguageDialog {

    /**
     * Arguments are used instead of fields so the values survive the fragment being recreated. The
     * list is copied into an ArrayList so it can be stored as Serializable whatever list type the
     * caller passed.
     */
    public static ProfileLanguageDialog newInstance(List<String> languages, int truePos) {
        ProfileLanguageDialog dialogFragment = new ProfileLanguageDialog();
        Bundle bundle = new Bundle();
        List<String> dataList = new ArrayList<>();
        dataList.addAll(languages);
        bundle.putSerializable(KEY, (Serializable) dataList);
        // truePos becomes selectedIndex in onCreate.
        bundle.putInt(TYPE, truePos);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }


    private List<String> languages;
    private static final String KEY = "ProfileLanguageDialogFragment_KEY";
    private static final String TYPE = "ProfileLanguageDialogFragment_TYPE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        languages=new ArrayList<>();
        // Expects the bundle written by newInstance; the list is copied again so this instance
        // holds its own list.
        List<String> dataList = (List<String>) getArguments().getSerializable(KEY);
        assert (dataList != null);
        languages.addAll(dataList);
        selectedIndex = getArguments().getInt(TYPE);

    }

    @Override
    protected void bindViews(View view) {
        floatingButton = (FloatingActionButton) view.findViewById(R.id.cancel_dialog_fab);
        // The cancel button only notifies the listener, so whether the dialog closes is up to that
        // listener.
        floatingButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDismissed();
            }
        });
    }

    @Override
    protected void initViews() {
        // selectedIndex marks the current language in the adapter. A tap forwards the tapped
        // language to listener.onSelected, and nothing happens when the listener is null.
        LanguageAdapter languageAdapter = new LanguageAdapter(getActivity(), languages, selectedIndex);
        languageAdapter.setListener(language -> {
            if (listener != null) {
                listener.onSelected(language);
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(languageAdapter);
    }
}
