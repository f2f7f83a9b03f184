/*
 * Unlike ExitDialog, it is built on the support-library DialogFragment, so it needs a support
 * FragmentManager. The rotation and both listeners are fields read once in onCreateView and must
 * be set before showing. Neither button dismisses the dialog or starts an install here; both only
 * forward the click to the caller's listener.
 */
package com.jalranex.drotrlocal.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.drotrlocal.R;

/**
 * Tells that no Google text-to-speech engine is installed and offers to install it. The content
 * is turned by contentRotation, as in ExitDialog.
 */
public class TtsMissingDialog extends DialogFragment {

    private float contentRotation;
    private View.OnClickListener onCancelClickListener;
    private View.OnClickListener onInstallClickListener;

    public void setContentRotation(float contentRotation) {
        this.contentRotation = contentRotation;
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        this.onCancelClickListener = listener;
    }

    public void setOnInstallClickListener(View.OnClickListener listener) {
        this.onInstallClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_tts_missing_meetup, container, false);
        // In degrees about the view's pivot; 180 turns the content upside down for the person
        // sitting opposite.
        view.setRotation(contentRotation);
        view.findViewById(R.id.tv_cancel).setOnClickListener(onCancelClickListener);
        view.findViewById(R.id.tv_install).setOnClickListener(onInstallClickListener);
        return view;
    }
}
