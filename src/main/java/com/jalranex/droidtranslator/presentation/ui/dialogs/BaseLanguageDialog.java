/*
 * Base for a full-screen language dialog. The concrete subclass fills in the view binding and
 * setup. onCreateDialog builds a styled Dialog and keeps it in the dialog field. onCreateView then
 * inflates the list layout, finds the RecyclerView and calls bindViews and then initViews. Last,
 * it stretches the dialog window to fill the screen. Subclasses get the chosen item back to the
 * caller through DialogCallback.
 */
package com.jalranex.droidtranslator.presentation.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.dialog.ProfileLanguageDialog;

public abstract class BaseLanguageDialog extends DialogFragment {
    protected static final String TAG = "TAG_" + ProfileLanguageDialog.class.getSimpleName();

    protected int selectedIndex;

    protected Dialog dialog;
    protected RecyclerView recyclerView;
    protected FloatingActionButton floatingButton;
    /**
     * Raw DialogCallback set by the host through setListener. Nothing here calls it; subclasses
     * report a pick or a dismissal through it.
     */
    protected DialogCallback listener;

    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.DialogFragment);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // Copying the dialog's own window attributes first means setAttributes below reapplies
        // them instead of resetting the window to default LayoutParams.
        lp.copyFrom(dialog.getWindow().getAttributes());

        View myView = View.inflate(getActivity(), R.layout.profile_language_dialog_layout, null);

        Window window = dialog.getWindow();
        window.setAttributes(lp);
        dialog.setContentView(myView);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_language_dialog_layout, container, false);

        recyclerView = view.findViewById(R.id.dialog_recycler_view);

        // recyclerView is found before either hook runs. bindViews runs before initViews, so setup
        // code can rely on the views its subclass has bound.
        bindViews(view);
        initViews();

        // DialogFragment creates its dialog before inflating the view, so the dialog field set in
        // onCreateDialog is ready here.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    protected abstract void initViews();

    protected abstract void bindViews(View view);

    /**
     * T is the type of the item a subclass reports as selected.
     */
    public interface DialogCallback<T>{
        void onSelected(T data);
        void onDismissed();
    }
}
