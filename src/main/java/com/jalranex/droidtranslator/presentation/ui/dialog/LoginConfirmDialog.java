/*
 * Shows a bottom sheet with a confirm button labelled from a string resource id and a user name;
 * callers attach the click handler through setConfirmListener.
 */
package com.jalranex.droidtranslator.presentation.ui.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;

public class LoginConfirmDialog extends BottomSheetDialog {

    private TextView confirmButton;

    public LoginConfirmDialog(Context context, int message, String name) {
        super(context);
        setContentView(R.layout.login_dialog_layout);

        confirmButton = (TextView) findViewById(R.id.login_dialog_confirm_button);
        // message is a resource id, so the int overload of setText resolves it to text.
        confirmButton.setText(message);
        TextView userName=(TextView)findViewById(R.id.miniprofile_user_name_tv);
        userName.setText(name);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    @Override
    public void show() {
        super.show();
        if (getWindow() != null) {
            // Cleared after super.show, once the sheet container exists in the window, so the
            // container draws no background of its own behind the inflated layout.
            getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(
                    android.R.color.transparent);
        }
    }
}
