/*
 * Shows a list of languages and reports the user's pick or a cancel to the listener it inherits
 * from BaseDialogFragment. newInstance stores a copy of the list and an integer type in the
 * arguments, and onCreate reads them back under the same keys. initViews wires the cancel button,
 * and setupList fills the inherited recyclerView with a LanguageAdapter built from the restored
 * list and type.
 */
package com.jalranex.drotrlocal.ui.dialog;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.adapter.LanguageAdapter;

import java.util.ArrayList;
import java.util.List;

public class LanguageDialogFragment extends BaseDialogFragment {

    public static LanguageDialogFragment newInstance(final List<String> languages, final int type) {
        LanguageDialogFragment languageDialogFragment = new LanguageDialogFragment();
        Bundle bundle = new Bundle();
        // Copied into an ArrayList because putStringArrayList needs that type; a null languages
        // list throws here at addAll.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.addAll(languages);
        bundle.putStringArrayList("ProfileLanguageDialogFragment_KEY", arrayList);
        bundle.putInt("ProfileLanguageDialogFragment_TYPE", type);
        languageDialogFragment.setArguments(bundle);
        return languageDialogFragment;
    }

    private List<String> languages;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new list is built from the arguments each time the fragment is created, so the
        // restored state does not depend on the caller's original list.
        languages = new ArrayList<>();
        ArrayList<String> arrayList = getArguments().getStringArrayList(
                "ProfileLanguageDialogFragment_KEY");
        // The assert runs only when assertions are enabled; otherwise a missing list throws at
        // addAll on the next line.
        assert arrayList != null;
        languages.addAll(arrayList);
        type = getArguments().getInt("ProfileLanguageDialogFragment_TYPE");
    }

    @Override
    protected void initViews(View view) {
        cancelButton = (FloatingActionButton) view.findViewById(R.id.cancel_dialog_fab);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Taps are forwarded only while a listener is set; with none, the button does
                // nothing.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    @Override
    protected void setupList() {
        // The type read in onCreate is passed through unchanged to the adapter.
        LanguageAdapter languageAdapter = new LanguageAdapter(getContext(), languages, type);
        languageAdapter.setOnLanguageSelectedListener(new LanguageAdapter.OnLanguageSelectedListener() {
            @Override
            public void onLanguageSelected(final String language) {
                if (listener != null) {
                    listener.onLanguageSelected(language);
                }
            }
        });
        // A vertical, non-reversed list, so languages appear in the order given to newInstance.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(languageAdapter);

    }
}
