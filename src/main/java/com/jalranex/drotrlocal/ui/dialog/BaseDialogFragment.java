/*
 * onCreateView inflates the shared list layout, binds recyclerView, then calls initViews and then
 * setupList. Both hooks therefore see recyclerView set, and setupList runs after initViews.
 * Subclasses report picks and cancels through the protected listener, which stays null unless
 * setListener was called before use.
 */
package com.jalranex.drotrlocal.ui.dialog;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.drotrlocal.R;

/**
 * A list dialog with a cancel button: the list comes from setupList, the cancel button from
 * initViews. Picks and cancels go to the listener.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected int type;
    protected RecyclerView recyclerView;
    /**
     * Not assigned here; it stays null unless a subclass sets it, for example in initViews.
     */
    protected FloatingActionButton cancelButton;
    protected OnLanguageSelectedListener listener;

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(String languageName);

        void onCancel();
    }

    public void setListener(OnLanguageSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same no-title style as the other dialogs in this package, with the default theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_language_dialog_layout, container, false);
        recyclerView = view.findViewById(R.id.dialog_recycler_view);
        initViews(view);
        setupList();
        return view;
    }

    protected abstract void initViews(View view);

    protected abstract void setupList();
}
