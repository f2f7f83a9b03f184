/*
 * The two flags are the dialog's state. The setters seed them before showing, onCreateView copies
 * them onto the switches, and each toggle writes straight back. So the getters report what the
 * switches show at any moment, including inside the apply listener. Shown through a support
 * FragmentManager.
 */
package com.jalranex.drotrlocal.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.drotrlocal.R;

/**
 * Turns text to speech on or off for each side during a conversation. The switches start from
 * the values set before showing; the caller reads them back when apply is tapped. The content is
 * turned by contentRotation, as in ExitDialog.
 */
public class ConversationSettingsDialog extends DialogFragment {

    private float contentRotation;
    private boolean ownerTtsEnabled;
    private boolean guestTtsEnabled;
    private View.OnClickListener onApplyClickListener;

    public void setContentRotation(float contentRotation) {
        this.contentRotation = contentRotation;
    }

    public boolean isOwnerTtsEnabled() {
        return ownerTtsEnabled;
    }

    public void setOwnerTtsEnabled(boolean ownerTtsEnabled) {
        this.ownerTtsEnabled = ownerTtsEnabled;
    }

    public boolean isGuestTtsEnabled() {
        return guestTtsEnabled;
    }

    public void setGuestTtsEnabled(boolean guestTtsEnabled) {
        this.guestTtsEnabled = guestTtsEnabled;
    }

    public void setOnApplyClickListener(View.OnClickListener listener) {
        this.onApplyClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_conversation_settings_meetup, container, false);
        // Rotation is in degrees about the view's pivot, the centre by default; 180, for example,
        // turns the whole content upside down.
        view.setRotation(contentRotation);
        SwitchCompat ownerSwitch = view.findViewById(R.id.sw_owner);
        SwitchCompat guestSwitch = view.findViewById(R.id.sw_guest);
        // Seeding happens before the listeners are attached, so the initial values are not written
        // back through them.
        ownerSwitch.setChecked(ownerTtsEnabled);
        guestSwitch.setChecked(guestTtsEnabled);
        // Toggles change the fields at once, not on apply, so a dismissal without apply still
        // leaves the toggled values in the fields.
        ownerSwitch.setOnCheckedChangeListener((button, checked) -> ownerTtsEnabled = checked);
        guestSwitch.setOnCheckedChangeListener((button, checked) -> guestTtsEnabled = checked);
        // Apply only forwards the click; reading the flags and dismissing are left to the caller's
        // listener.
        view.findViewById(R.id.tv_apply).setOnClickListener(onApplyClickListener);
        return view;
    }
}
