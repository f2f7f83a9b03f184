/*
 * Shows a full-screen confirmation before sending selected items, with their count and a total
 * size the caller has already formatted. It reports the user's choice to a SendListener, together
 * with the state of a compression switch. The constructor inflates and fills the views, onCreate
 * widens the window, and a listener may be set any time before a click. The dialog never dismisses
 * itself.
 */
package com.jalranex.droidtranslator.presentation.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;

public class ConfirmSendingDialog extends Dialog {

    /**
     * Callbacks for the two buttons; onConfirm passes whether the compress switch was on at the
     * moment of the click.
     */
    public interface SendListener {
        void onDecline();

        void onConfirm(boolean isCompressImage);
    }

    /**
     * May stay null, in which case both buttons do nothing.
     */
    private SendListener listener;

    public void setListener(SendListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied in onCreate, after the base class has set up the window, so the dialog fills the
        // screen in both directions instead of wrapping its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);


    }

    private Button confirmButton;
    private Button declineButton;
    private SwitchCompat compressSwitch;
    private TextView selectedFilesText;
    private TextView selectedFilesSize;

    public ConfirmSendingDialog(Context context, int selectedItems, String totalSize) {
        super(context, R.style.DialogFragment);
        setContentView(R.layout.confirm_sending_dialog_layout);
        confirmButton = (Button) findViewById(R.id.dialog_confirm_button);
        declineButton = (Button) findViewById(R.id.dialog_decline_button);
        compressSwitch = (SwitchCompat) findViewById(R.id.compress_switch);
        selectedFilesText= (TextView)findViewById(R.id.selected_files_text);
        selectedFilesSize=(TextView)findViewById(R.id.selected_files_size);

        selectedFilesSize.setText(totalSize);
        // The selected-files string resource is used as a format pattern with selectedItems as its
        // single argument.
        selectedFilesText.setText(String.format(getContext().getResources().
                getString(R.string.confirm_dialog_selected_files), selectedItems));
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDecline();
                }

            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onConfirm(compressSwitch.isChecked());
                }

            }
        });
    }
}
