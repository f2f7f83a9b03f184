/*
 * A sheet on the framework android.app DialogFragment, so it is shown through the framework
 * FragmentManager, not the support one. The title and the three listeners are plain fields that
 * only onCreateView reads, so they must be set before the sheet is shown. Setting them later does
 * not reach views that are already inflated.
 */
package com.jalranex.drotrlocal.ui.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalranex.drotrlocal.R;

/**
 * Actions on a saved export: open, share or delete it. Each action goes to its listener; the
 * caller dismisses the sheet.
 */
public class ActionSheetDialog extends DialogFragment {

    private String title;
    private View.OnClickListener onOpenClickListener;
    private View.OnClickListener onShareClickListener;
    private View.OnClickListener onDeleteClickListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnOpenClickListener(View.OnClickListener listener) {
        this.onOpenClickListener = listener;
    }

    public void setOnShareClickListener(View.OnClickListener listener) {
        this.onShareClickListener = listener;
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        this.onDeleteClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 drops the dialog's title bar and keeps the default dialog
        // theme for that style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_action_sheet_meetup, container, false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        // A listener left unset is passed as null, so that row does nothing when tapped. None of
        // the rows dismisses the sheet itself.
        view.findViewById(R.id.tv_open).setOnClickListener(onOpenClickListener);
        view.findViewById(R.id.tv_share).setOnClickListener(onShareClickListener);
        view.findViewById(R.id.tv_delete).setOnClickListener(onDeleteClickListener);
        return view;
    }
}
