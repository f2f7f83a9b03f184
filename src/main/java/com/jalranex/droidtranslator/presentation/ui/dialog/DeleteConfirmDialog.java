/*
 * Shows a bottom-sheet delete confirmation with a custom message, an optional confirm label and
 * two toggles: delete from device and remember my choice. The constructor calls setup, which
 * inflates the layout and wires the buttons, and then setupToggles restores both toggles from
 * AppPreferences. On confirm, the toggle states go to the DeleteListener and are then saved back
 * to AppPreferences. A later dialog therefore starts with the delete toggle preset only if
 * remember was on.
 */
package com.jalranex.droidtranslator.presentation.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.util.AppPreferences;

public class DeleteConfirmDialog extends BottomSheetDialog {

    public interface DeleteListener {
        void onDecline();

        void onConfirm(boolean deleteFromDevice, boolean rememberChoice);
    }

    /**
     * Null means neither button reacts and no preference is written, since saving happens inside
     * the listener check.
     */
    private DeleteListener listener;

    public void setListener(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getWindow can return null, so the full-size layout is applied only when a window exists.
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }

    }

    private Button confirmButton;
    private Button declineButton;
    private TextView confirmText;
    private ToggleButton deleteToggle;
    private ToggleButton rememberToggle;
    private RelativeLayout deleteContainer;
    private RelativeLayout rememberContainer;

    public DeleteConfirmDialog(Context context, String optionalText, String confirmText) {
        super(context);
        // Passing null keeps the decline button's label from the layout.
        setup(optionalText, confirmText, null);
    }


    /**
     * A null confirmText or declineText leaves the matching button label untouched, while
     * optionalText always goes to the message view.
     */
    private void setup(String optionalText, String confirmText, String declineText) {
        setContentView(R.layout.confirm_action_dialog_layout);
        confirmButton = (Button) findViewById(R.id.dialog_confirm_button);
        declineButton = (Button) findViewById(R.id.dialog_decline_button);
        this.confirmText = (TextView) findViewById(R.id.confirm_text);
        if (confirmText != null) {
            confirmButton.setText(confirmText);
        }
        if (declineText != null) {
            declineButton.setText(declineText);
        }
        this.confirmText.setText(optionalText);
        declineButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onDecline();
            }
        });
        confirmButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onConfirm(deleteToggle.isChecked(), rememberToggle.isChecked());
                // Saved after the callback, so while the listener runs the stored preferences
                // still hold the previous values.
                AppPreferences.setRememberDeleteChoice(rememberToggle.isChecked(), getContext());
                AppPreferences.setDeleteFromDevice(deleteToggle.isChecked(), getContext());
            }
        });
        // The toggles are looked up after the click handlers are set; this order is fine because
        // the handlers read them only when clicked.
        setupToggles();
    }

    private void setupToggles() {
        deleteContainer = (RelativeLayout) findViewById(R.id.delete_from_device_container);
        deleteToggle = (ToggleButton) findViewById(R.id.delete_from_device_toggle);
        // The stored delete choice is applied only when remember is on; otherwise the delete
        // toggle keeps its state from the layout.
        if (AppPreferences.isRememberDeleteChoice(getContext())) {
            deleteToggle.setChecked(AppPreferences.isDeleteFromDevice(getContext()));
        }
        // Tapping anywhere in the row flips the toggle, not just the toggle itself; the remember
        // row below works the same way.
        deleteContainer.setOnClickListener(view -> deleteToggle.setChecked(!deleteToggle.isChecked()));
        rememberContainer = (RelativeLayout) findViewById(R.id.remember_my_choise_container);
        rememberToggle = (ToggleButton) findViewById(R.id.remember_my_choise_toggle);
        rememberToggle.setChecked(AppPreferences.isRememberDeleteChoice(getContext()));
        rememberContainer.setOnClickListener(view -> rememberToggle.setChecked(!rememberToggle.isChecked()));

    }

}
