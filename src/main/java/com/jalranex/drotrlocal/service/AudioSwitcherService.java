/*
 * Bound service that routes conversation audio to the phone speaker, a wired headset or a
 * Bluetooth device for two sides, owner and guest. Binding loads each side's device from
 * preferences, then switchAudio with mode 1 or 2 moves output to that side's device. The wired and
 * speaker paths report the result at once, while Bluetooth connects through BluetoothHelper and
 * reports when the headset connects. An integer state tracks switching, and headset unplug or
 * Bluetooth loss outside a switch becomes an ACTION_AUDIO_DISCONNECTED broadcast naming the side
 * that lost its device.
 */
package com.jalranex.drotrlocal.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.logging.Logger;
import com.jalranex.drotrlocal.bluetooth.BluetoothA2dpHelper;
import com.jalranex.drotrlocal.callback.ResultCallback;
import com.jalranex.drotrlocal.helper.CommonHelper;

public class AudioSwitcherService extends Service {

    private final IBinder binder = new LocalBinder();

    // 0 = initial, 1 = switching, 2 = switched, 3 = switch failed
    private int state;
    /**
     * Last mode passed to switchAudio; 0 until the first switch.
     */
    private int switchMode;
    /**
     * Device of the side being switched away from; switchToBluetooth compares it with the target
     * to skip reconnecting.
     */
    private String previousDevice;
    private String targetDevice;
    /**
     * Each side's device name from preferences; a value equal to neither phoneDevice nor
     * wiredDevice is treated as a Bluetooth device name.
     */
    private String ownerDevice;
    private String guestDevice;

    /**
     * First two entries of devices_array, compared with the preference values by equals.
     */
    private String phoneDevice;
    private String wiredDevice;

    private AudioManager audioManager;
    private BluetoothHelper bluetoothHelper;
    /**
     * The service's own record of SCO routing, not read back from AudioManager.
     */
    private boolean bluetoothScoOn = false;

    /**
     * Works only with the binder returned by onBind; any other IBinder fails the cast.
     */
    public static AudioSwitcherService fromBinder(IBinder service) {
        LocalBinder binder = (LocalBinder) service;
        return binder.getService();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bluetoothHelper = new BluetoothHelper(getApplicationContext());
        bluetoothHelper.start();
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        phoneDevice = getResources().getStringArray(R.array.devices_array)[0];
        wiredDevice = getResources().getStringArray(R.array.devices_array)[1];
        state = 0;
        switchMode = 0;
        // Headset plug events are watched only on API 21 and later, so below that a wired unplug
        // is never reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    @Override
    public void onDestroy() {

        // Teardown stops the helper, returns the audio mode to normal, turns speaker and SCO off,
        // then unregisters the headset receiver.
        bluetoothHelper.stop();
        bluetoothHelper = null;
        setAudioMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setBluetoothScoOn(false);
        Logger.debug("ConversationAudio", "onDestroy(): call safe unregister receivers for hsReceiver, btReceiver");
        CommonHelper.unregisterReceivers(this, headsetReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Preferences are re-read on bind, so each side defaults to the phone speaker when nothing
        // is saved.
        loadDevicePreferences();
        return binder;
    }

    public void loadDevicePreferences() {
        ownerDevice = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString("speaker_owner_pref", phoneDevice);
        guestDevice = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString("speaker_guest_pref", phoneDevice);
    }

    public int getSwitchMode() {
        return switchMode;
    }

    // save switch mode
    private void setSwitchMode(int mode) {
        this.switchMode = mode;
    }

    // state of state machine
    private void setState(int state) {
        this.state = state;
        Logger.debug("ConversationAudio", "state= " + state);
    }

    /**
     * Received by AudioOutputReceiver, which reads EXTRA_AUDIO and EXTRA_SPEAKER.
     */
    private void broadcastAudioDisconnected(String audio, int speaker) {
        Intent intent = new Intent("com.jalranex.drotrlocal.ACTION_AUDIO_DISCONNECTED");
        intent.putExtra("EXTRA_AUDIO", audio);
        intent.putExtra("EXTRA_SPEAKER", speaker);
        sendBroadcast(intent);
    }

    /**
     * Owner is checked first: with both sides on the wired headset, only the owner is reset to
     * phone and reported as speaker 1, and the guest keeps wired.
     */
    private void switchFromWiredHeadset() {
        int speaker = 0;

        if (ownerDevice.equals(wiredDevice)) {
            speaker = 1;
            ownerDevice = phoneDevice;
        } else if (guestDevice.equals(wiredDevice)) {
            speaker = 2;
            guestDevice = phoneDevice;
        }

        if (speaker != 0) {
            broadcastAudioDisconnected("EXTRA_HS", speaker);
        }
    }

    /**
     * Bluetooth means neither phone nor wired; unlike the wired case, the side's device value is
     * not reset, and the owner again takes precedence.
     */
    private void switchFromBluetooth() {
        int speaker = 0;

        if (!ownerDevice.equals(phoneDevice) && !ownerDevice.equals(wiredDevice)) {
            speaker = 1;
        } else if (!guestDevice.equals(phoneDevice) && !guestDevice.equals(wiredDevice)) {
            speaker = 2;
        }

        if (speaker != 0) {
            broadcastAudioDisconnected("EXTRA_BT", speaker);
        }
    }

    /**
     * Call after binding so owner and guest devices are loaded. Mode 1 targets the owner's device
     * with the guest's as previous, mode 2 the reverse; any other mode keeps the pair from the
     * last call. State stays 1 while a switch is pending.
     */
    public void switchAudio(int switchMode, ResultCallback<Void> callback) {
        setState(1);
        if (switchMode == 1) {
            previousDevice = guestDevice;
            targetDevice = ownerDevice;
        } else if (switchMode == 2) {
            previousDevice = ownerDevice;
            targetDevice = guestDevice;
        }

        if (targetDevice.equals(phoneDevice)) {
            if (switchToPhone()) {
                setState(2);
                Logger.debug("ConversationAudio", "Success switch to phone");
                if (callback != null) {
                    callback.onComplete(true, null, null);
                }
            } else {
                setState(3);
                Logger.error("ConversationAudio", "Error switch to phone");
                if (callback != null) {
                    callback.onComplete(false, null, null);
                }
            }
        } else if (targetDevice.equals(wiredDevice)) {
            if (switchToWired()) {
                setState(2);
                Logger.debug("ConversationAudio", "Success switch to wired");
                if (callback != null) {
                    callback.onComplete(true, null, null);
                }
            } else {
                setState(3);
                Logger.error("ConversationAudio", "Error switch to wired");
                if (callback != null) {
                    callback.onComplete(false, null, null);
                }
            }
        } else {
            // The Bluetooth path completes asynchronously, so state may still be 1 when this
            // method returns.
            switchToBluetooth(targetDevice, previousDevice, callback);
        }
        // Recorded after the branch, so for Bluetooth the mode is saved before the connection
        // finishes.
        setSwitchMode(switchMode);
    }

    // speakerphone
    private boolean switchToPhone() {
        Logger.debug("ConversationAudio", "SWITCHING TO PHONE");
        // Success is judged only by the speakerphone being on after the calls.
        bluetoothScoOn = false;
        audioManager.setBluetoothScoOn(bluetoothScoOn);
        audioManager.setSpeakerphoneOn(true);
        setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        Logger.debug("ConversationAudio", "isSpeakerphoneOn: " + audioManager.isSpeakerphoneOn()
                + "\nisBluetoothScoOn: " + audioManager.isBluetoothScoOn() + "\nisBluetoothA2dpOn: "
                + audioManager.isBluetoothA2dpOn());
        return audioManager.isSpeakerphoneOn();
    }

    private boolean switchToWired(){
        Logger.debug("ConversationAudio", "SWITCHING TO WIRED HEADSET");
        setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
        bluetoothScoOn = false;
        Logger.debug("ConversationAudio", "isSpeakerphoneOn: " + audioManager.isSpeakerphoneOn()
                + "\nisBluetoothScoOn: " + audioManager.isBluetoothScoOn() + "\nisBluetoothA2dpOn: "
                + audioManager.isBluetoothA2dpOn());
        // Returns false when no wired headset is reported, even though speaker and SCO were turned
        // off.
        return !audioManager.isSpeakerphoneOn()
                && !audioManager.isBluetoothScoOn()
                && audioManager.isWiredHeadsetOn();
    }

    // Bluetooth
    private void switchToBluetooth(String target, String previous, ResultCallback<Void> callback) {
        // The same Bluetooth device as the other side, with SCO already on, means no reconnect.
        // The callback fires before state becomes 2.
        if (target.equals(previous) && bluetoothScoOn) {
            if (callback != null) {
                callback.onComplete(true, null, null);
            }
            Logger.debug("ConversationAudio", "SWITCHING TO BLUETOOTH FROM BLUETOOTH -> ignoring switching, same device in use");
            // The same-device path still forces normal mode before marking the switch done.
            setAudioMode(AudioManager.MODE_NORMAL);
            setState(2);
        } else {
            Logger.debug("ConversationAudio", "SWITCHING TO BLUETOOTH");
            // Normal mode, speaker off and SCO on are set before the connect request; state stays
            // 1 until onHeadsetConnected sets it to 2.
            setAudioMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(true);
            bluetoothScoOn = true;
            Logger.debug("ConversationAudio", "isSpeakerphoneOn: " + audioManager.isSpeakerphoneOn()
                    + "\nisBluetoothScoOn: " + audioManager.isBluetoothScoOn() + "\nisBluetoothA2dpOn: "
                    + audioManager.isBluetoothA2dpOn());
            bluetoothHelper.connectDevice(target, callback);
        }
    }

    public boolean isPhoneSelected() {
        // True before any switch, when no target has been set, or when the last target was the
        // phone speaker.
        return targetDevice == null || targetDevice.equals(phoneDevice);
    }

    /**
     * Changes the mode only when it differs from the current one; with no AudioManager the current
     * mode reads as 0 and setMode is skipped.
     */
    public void setAudioMode(int mode) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if ((am != null ? am.getMode() : 0) != mode) {
            Logger.debug("ConversationAudio", "PREV AUDIO MODE: " + (am!= null ? am.getMode() : 0));
            if (am != null) {
                am.setMode(mode);
            }
            Logger.debug("ConversationAudio", "NEW AUDIO MODE: " +(am != null ? am.getMode() : 0));
        } else {
            Logger.debug("ConversationAudio", "CURRENT AUDIO MODE: " + (am != null ? am.getMode() : 0));
        }

    }

    public boolean isBluetoothScoOn() {
        return bluetoothScoOn;
    }

    /**
     * Bridges Bluetooth helper callbacks into the service's state, broadcasts and pending switch
     * callback.
     */
    private class BluetoothHelper extends BluetoothA2dpHelper {
        private ResultCallback<Void> pendingCallback = null;

        BluetoothHelper(Context context) {
            super(context);
        }

        @Override
        public void onHeadsetDisconnected() {
            // Disconnects while a switch is in progress (state 1) are not reported as a lost
            // device.
            if (AudioSwitcherService.this.state != 1) {
                AudioSwitcherService.this.switchFromBluetooth();
            }
        }

        @Override
        public void onHeadsetConnected() {
            // Marks the switch done on any connect, then completes and clears the stored callback
            // so it fires once.
            AudioSwitcherService.this.setState(2);
            if (pendingCallback != null) {
                pendingCallback.onComplete(true, null, null);
                pendingCallback = null;
            }
        }

        @Override
        public void connectDevice(String deviceName, ResultCallback<Void> callback) {
            // The parent receives the request first; a null callback leaves any earlier pending
            // callback in place.
            super.connectDevice(deviceName, callback);
            if (callback != null) {
                this.pendingCallback = callback;
            }
        }
    }

    private class LocalBinder extends Binder {

        public AudioSwitcherService getService() {
            return AudioSwitcherService.this;
        }
    }

    // wired handling
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The extra is 0 when unplugged and 1 when plugged; a missing extra gives -1 and
                // falls to the default branch.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Logger.debug("ConversationAudio", "Headset is unplugged");
                        // Same guard as for Bluetooth: an unplug during a switch is not reported.
                        if (AudioSwitcherService.this.state != 1) {
                            AudioSwitcherService.this.switchFromWiredHeadset();
                        }
                        break;
                    case 1:
                        Logger.debug("ConversationAudio", "Headset is plugged in");
                        break;
                    default:
                        Logger.debug("ConversationAudio", "Unknown state of headset");
                        break;
                }
            }
        }
    };


}
