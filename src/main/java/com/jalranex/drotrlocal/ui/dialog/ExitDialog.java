/*
 * Built on the framework android.app DialogFragment, so it is shown through the framework
 * FragmentManager. The rotation and both listeners are fields read once in onCreateView, so they
 * take effect only if set before the dialog is shown. Neither button dismisses the dialog here.
 */
package com.jalranex.drotrlocal.ui.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.drotrlocal.R;

/**
 * Asks whether to leave the conversation. The content is turned by contentRotation, so the
 * speaker facing the top of the phone can read it.
 */
public class ExitDialog extends DialogFragment {

    private float contentRotation;
    private View.OnClickListener onCancelClickListener;
    private View.OnClickListener onExitClickListener;

    public void setContentRotation(float contentRotation) {
        this.contentRotation = contentRotation;
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        this.onCancelClickListener = listener;
    }

    public void setOnExitClickListener(View.OnClickListener listener) {
        this.onExitClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_exit_meetup, container, false);
        // Degrees about the view's pivot, its centre by default; 180 flips the content to face the
        // opposite edge of the phone.
        view.setRotation(contentRotation);
        view.findViewById(R.id.tv_cancel).setOnClickListener(onCancelClickListener);
        // An unset listener is passed as null, so that button then does nothing when tapped.
        view.findViewById(R.id.tv_exit).setOnClickListener(onExitClickListener);
        return view;
    }
}
