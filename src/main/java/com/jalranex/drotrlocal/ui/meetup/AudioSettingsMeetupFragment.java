/*
 * Lets the user turn sound on or off separately for the owner and the guest, pick loudspeaker or
 * headphones for each, and hand the result to an OnAudioSettingsListener when the action text is
 * tapped. onViewCreated binds the views and wires the clicks. onResume registers a wired-headset
 * receiver and a Bluetooth receiver and reads the current wired-headset state, and onPause
 * unregisters both. Wired-headset changes go through updateRadioButtons, which enables or disables
 * the headphone buttons and forces a selection. Each toggle, radio change and start tap posts an
 * AnalyticsEvent on the default EventBus.
 */
package com.jalranex.drotrlocal.ui.meetup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalranex.drotrlocal.bluetooth.BluetoothUtils;
import com.jalranex.drotrlocal.helper.CommonHelper;
import com.jalranex.drotrlocal.logging.AnalyticsEvent;
import com.jalranex.drotrlocal.logging.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * Presentation-слой: настройка аудио перед началом Meetup.
 * Позволяет включать/выключать звук для хозяина и гостя,
 * а также выбирать устройство вывода звука (громкоговоритель, наушники).
 *
 * Выбранные настройки передаются через OnAudioSettingsListener.
 */
public class AudioSettingsMeetupFragment extends Fragment {

    /**
     * The view fields stay null until bindViews runs in onViewCreated. The receivers are
     * registered in onResume, which comes after onViewCreated, so they only touch views that are
     * already bound.
     */
    TextView                    guestHint;
    TextView                    actionText;
    RadioButton                 ownerHeadphones;
    RadioButton                 ownerLoudspeaker;
    RadioButton                 guestHeadphones;
    RadioButton                 guestLoudspeaker;
    RadioGroup                  ownerAudioGroup;
    RadioGroup                  guestAudioGroup;
    ImageView                   ownerSpeakerIcon;
    ImageView                   guestSpeakerIcon;
    FrameLayout                 ownerSwitcher;
    FrameLayout                 guestSwitcher;
    SwitchCompat                ownerSwitch;
    SwitchCompat                guestSwitch;

    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    private final String                tag = getClass().getSimpleName();
    /**
     * Set only by newInstance and never put in the fragment's arguments. A fragment created any
     * other way has a null listener, and notifyAudioSettings then only logs an error.
     */
    private OnAudioSettingsListener     listener;

    /**
     * A device argument is null when that side is turned off or none of its radio buttons is
     * checked. Otherwise it is an entry of the devices_array resource: index 0 for loudspeaker, 1
     * for headphones.
     */
    public interface OnAudioSettingsListener {
        void onAudioSettingsChanged(boolean ownerEnabled, boolean guestEnabled,
                                    String ownerDevice, String guestDevice);
    }

    public static AudioSettingsMeetupFragment newInstance(OnAudioSettingsListener listener) {
        AudioSettingsMeetupFragment fragment = new AudioSettingsMeetupFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.jalranex.drotrlocal.R.layout.fragment_audio_setting_meetup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupClickListeners();

        // These listeners also fire when updateRadioButtons checks a button in code, so headset
        // plug changes can post the same analytics events as user taps. Checking a button that is
        // already checked posts nothing.
        ownerAudioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == com.jalranex.drotrlocal.R.id.rb_owner_loudspeaker) {
                EventBus.getDefault().post(new AnalyticsEvent("Settings Meetup", "Owner LeadSpeaker", "SettingsSynth"));
            } else if (checkedId == com.jalranex.drotrlocal.R.id.rb_owner_headphones) {
                EventBus.getDefault().post(new AnalyticsEvent("Settings Meetup", "Owner HeadPhone", "SettingsSynth"));
            }
        });

        guestAudioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == com.jalranex.drotrlocal.R.id.rb_guest_loudspeaker) {
                EventBus.getDefault().post(new AnalyticsEvent("Settings Meetup", "Guest LeadSpeaker", "SettingsSynth"));
            } else if (checkedId == com.jalranex.drotrlocal.R.id.rb_guest_headphones) {
                EventBus.getDefault().post(new AnalyticsEvent("Settings Meetup", "Guest HeadPhone", "SettingsSynth"));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // ACTION_HEADSET_PLUG is a sticky broadcast, so headsetReceiver may also be called right
        // away with the current plug state. Both receivers registered here are unregistered
        // together in onPause().
        getActivity().registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // One receiver handles both the adapter on/off action and the headset-profile connection
        // action; bluetoothReceiver tells them apart by action string.
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(bluetoothReceiver, bluetoothFilter);
        // Reads the wired state directly too, so the buttons match the device as soon as the
        // screen resumes, not only after a broadcast.
        updateHeadsetState();
    }

    @Override
    public void onPause() {
        CommonHelper.unregisterReceivers(getContext(), headsetReceiver, bluetoothReceiver);
        super.onPause();
    }

    /**
     * The SwitchCompat views are made non-clickable so a tap reaches only the surrounding
     * FrameLayout. This flips the switch exactly once per tap, through toggleOwner or toggleGuest.
     */
    private void setupClickListeners() {
        ownerSwitcher.setOnClickListener(v -> toggleOwner());
        guestSwitcher.setOnClickListener(v -> toggleGuest());
        ownerSwitch.setClickable(false);
        guestSwitch.setClickable(false);

        actionText.setOnClickListener(v -> startMeetupDialog());
    }

    /**
     * Does nothing when getActivity() or the audio service is null. Otherwise, headphones are enabled only
     * while a wired headset is reported on.
     */
    private void updateHeadsetState() {
        if ((getActivity() == null) || (getActivity().getSystemService(Context.AUDIO_SERVICE) == null)) {
            return;
        }
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Only the wired headset state is read here. Bluetooth changes arrive through
        // bluetoothReceiver and do not touch the radio buttons.
        boolean wiredAvailable = (null != audioManager) && audioManager.isWiredHeadsetOn();
        updateRadioButtons(wiredAvailable);
    }

    /**
     * Flips the owner switch and reads back the new value. For example, false becomes true and
     * posts "Owner TurnOn" (no space). On shows the device group and the volume_on icon; off hides
     * the group, and notifyAudioSettings then reports no owner device. It returns early when
     * detached because the drawable lookup needs a Context.
     */
    private void toggleOwner() {
        if (getContext() == null) { return; }

        boolean currentState = ownerSwitch.isChecked();
        ownerSwitch.setChecked(!currentState);
        boolean newState = ownerSwitch.isChecked();

        EventBus.getDefault().post(new AnalyticsEvent("Settings Meetup",
                "Owner Turn" + (newState ? "On" : "Off"), "SettingsSynth"));

        if (newState) {
            ownerAudioGroup.setVisibility(View.VISIBLE);
            ownerSpeakerIcon.setBackground(ContextCompat.getDrawable(getContext(), com.jalranex.drotrlocal.R.drawable.volume_on));
        } else {
            ownerAudioGroup.setVisibility(View.GONE);
            ownerSpeakerIcon.setBackground(ContextCompat.getDrawable(getContext(), com.jalranex.drotrlocal.R.drawable.volume_off));
        }
    }

    /**
     * Same flow as toggleOwner for the guest side. In addition, guestHint is shown while the guest
     * is off and hidden while on, so exactly one of the hint and the guest device group is visible
     * after each toggle.
     */
    private void toggleGuest() {
        if (getContext() == null) { return; }

        boolean currentState = guestSwitch.isChecked();
        guestSwitch.setChecked(!currentState);
        boolean newState = guestSwitch.isChecked();

        EventBus.getDefault().post(new AnalyticsEvent("Settings Meetup",
                "Guest Turn" + (newState ? "On" : "Off"), "SettingsSynth"));

        if (newState) {
            guestAudioGroup.setVisibility(View.VISIBLE);
            guestSpeakerIcon.setBackground(ContextCompat.getDrawable(getContext(), com.jalranex.drotrlocal.R.drawable.volume_on));
            guestHint.setVisibility(View.GONE);
        } else {
            guestAudioGroup.setVisibility(View.GONE);
            guestSpeakerIcon.setBackground(ContextCompat.getDrawable(getContext(), com.jalranex.drotrlocal.R.drawable.volume_off));
            guestHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The values passed on are read from the two switches at tap time; nothing is stored between
     * taps.
     */
    private void startMeetupDialog() {
        EventBus.getDefault().post(new AnalyticsEvent("Settings Meetup", "Start dialog Meetup", "SettingsSynth"));
        notifyAudioSettings(ownerSwitch.isChecked(), guestSwitch.isChecked());
    }

    /**
     * Maps each enabled side's checked radio id to a devices_array entry. For example, owner on
     * with loudspeaker checked and guest off gives (true, false, devices_array[0], null). A side
     * that is on but has no recognized checked id keeps a null device.
     */
    private void notifyAudioSettings(boolean ownerOn, boolean guestOn) {
        String ownerDevice = null;
        String guestDevice = null;

        if (ownerOn) {
            int checkedId = ownerAudioGroup.getCheckedRadioButtonId();
            if (checkedId == com.jalranex.drotrlocal.R.id.rb_owner_loudspeaker) {
                // The array is looked up again on every call; the loudspeaker and headphones ids
                // rely on entries 0 and 1 being in that order.
                ownerDevice = getResources().getStringArray(com.jalranex.drotrlocal.R.array.devices_array)[0];
            } else if (checkedId == com.jalranex.drotrlocal.R.id.rb_owner_headphones) {
                ownerDevice = getResources().getStringArray(com.jalranex.drotrlocal.R.array.devices_array)[1];
            }
        }

        if (guestOn) {
            int checkedId = guestAudioGroup.getCheckedRadioButtonId();
            if (checkedId == com.jalranex.drotrlocal.R.id.rb_guest_loudspeaker) {
                guestDevice = getResources().getStringArray(com.jalranex.drotrlocal.R.array.devices_array)[0];
            } else if (checkedId == com.jalranex.drotrlocal.R.id.rb_guest_headphones) {
                guestDevice = getResources().getStringArray(com.jalranex.drotrlocal.R.array.devices_array)[1];
            }
        }

        if (listener != null) {
            listener.onAudioSettingsChanged(ownerOn, guestOn, ownerDevice, guestDevice);
        } else {
            Logger.error(tag, "OnAudioSettingsListener == null !! ");
        }
    }

    /**
     * Reads the "state" extra of ACTION_HEADSET_PLUG: 0 means unplugged, 1 plugged in. A missing
     * extra reads as -1 and only logs, leaving the buttons unchanged.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction() == null) || !intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                return;
            }
            switch (intent.getIntExtra("state", -1)) {
                case 0:
                    Logger.debug(tag, "Headset is unplugged");
                    updateRadioButtons(false);
                    break;
                case 1:
                    Logger.debug(tag, "Headset is plugged in");
                    updateRadioButtons(true);
                    break;
                default:
                    Logger.debug(tag, "Unknown state of headset");
            }
        }
    };

    /**
     * With no headset, both headphone buttons are disabled and both sides are forced to
     * loudspeaker. With a headset, both headphone buttons are enabled but only the owner is
     * switched to headphones; the guest keeps its current choice. For example, plugging in while
     * both are on loudspeaker leaves owner=headphones, guest=loudspeaker.
     */
    private void updateRadioButtons(boolean headsetConnected) {
        ownerHeadphones.setEnabled(headsetConnected);
        guestHeadphones.setEnabled(headsetConnected);
        if (!headsetConnected) {
            ownerLoudspeaker.setChecked(true);
            guestLoudspeaker.setChecked(true);
        } else {
            ownerHeadphones.setChecked(true);
        }
    }

    /**
     * Every id must exist in fragment_audio_setting_meetup; the results are not null-checked
     * before use.
     */
    private void bindViews(View view) {
        ownerSwitcher      = view.findViewById(com.jalranex.drotrlocal.R.id.ui_owner_switcher);
        guestSwitcher      = view.findViewById(com.jalranex.drotrlocal.R.id.ui_guest_switcher);
        ownerSwitch        = view.findViewById(com.jalranex.drotrlocal.R.id.sw_owner);
        guestSwitch        = view.findViewById(com.jalranex.drotrlocal.R.id.sw_guest);
        ownerLoudspeaker  = view.findViewById(com.jalranex.drotrlocal.R.id.rb_owner_loudspeaker);
        guestLoudspeaker  = view.findViewById(com.jalranex.drotrlocal.R.id.rb_guest_loudspeaker);
        ownerHeadphones   = view.findViewById(com.jalranex.drotrlocal.R.id.rb_owner_headphones);
        guestHeadphones   = view.findViewById(com.jalranex.drotrlocal.R.id.rb_guest_headphones);
        ownerAudioGroup   = view.findViewById(com.jalranex.drotrlocal.R.id.rg_owner_audio);
        guestAudioGroup   = view.findViewById(com.jalranex.drotrlocal.R.id.rg_guest_audio);
        ownerSpeakerIcon   = view.findViewById(com.jalranex.drotrlocal.R.id.iv_owner_speaker_icon);
        guestSpeakerIcon   = view.findViewById(com.jalranex.drotrlocal.R.id.iv_guest_speaker_icon);
        guestHint        = view.findViewById(com.jalranex.drotrlocal.R.id.tv_hint);
        actionText       = view.findViewById(com.jalranex.drotrlocal.R.id.tv_action);
    }

    /**
     * Reacts to the Bluetooth adapter reaching on or off and to headset-profile connection
     * changes. Each case refreshes the stored device names through BluetoothUtils and then calls
     * onBluetoothChanged. Any exception is caught and printed, so a failure never leaves
     * onReceive.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // BluetoothAdapter.ERROR is the default, so an intent without EXTRA_STATE
                    // matches neither STATE_ON nor STATE_OFF and is ignored. Intermediate
                    // turning-on and turning-off states are ignored too.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        BluetoothUtils.saveConnectedDeviceNames(getContext());
                        onBluetoothChanged();
                    }
                }
                if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
                    if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothAdapter.STATE_DISCONNECTED) {
                        BluetoothUtils.saveConnectedDeviceNames(getContext());
                        onBluetoothChanged();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private void onBluetoothChanged(){
    }
}
