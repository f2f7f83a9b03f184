package com.jalranex.droidtranslator.call;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes call audio: tells which output devices are there and switches between the speakerphone
 * and the device held to the ear (earpiece or wired headset).
 */
public class AudioDeviceManager {

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH
    }

    /**
     * Told the device now in use and all devices available, after every switch.
     */
    public interface DeviceChangeListener {
        void onAudioDeviceChanged(AudioDevice selectedDevice, Set<AudioDevice> availableDevices);
    }

    private static AudioDeviceManager instance;

    private final Context context;
    private final AudioManager audioManager;
    private DeviceChangeListener deviceChangeListener;

    private AudioDeviceManager(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only the first caller's context is used.
     */
    public static synchronized AudioDeviceManager getInstance(Context context) {
        if (instance == null) instance = new AudioDeviceManager(context);
        return instance;
    }

    public void setDeviceChangeListener(DeviceChangeListener deviceChangeListener) {
        this.deviceChangeListener = deviceChangeListener;
    }

    /**
     * The speakerphone is always there. A plugged wired headset takes the earpiece's place; the
     * earpiece exists only on devices with telephony.
     */
    public Set<AudioDevice> getDevices() {
        Set<AudioDevice> devices = new HashSet<>();
        devices.add(AudioDevice.SPEAKER_PHONE);
        if (audioManager.isWiredHeadsetOn()) {
            devices.add(AudioDevice.WIRED_HEADSET);
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.add(AudioDevice.EARPIECE);
        }
        if (audioManager.isBluetoothScoOn()) {
            devices.add(AudioDevice.BLUETOOTH);
        }
        return devices;
    }

    public void setSpeakerOn(boolean on) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(on);
        if (deviceChangeListener != null) {
            deviceChangeListener.onAudioDeviceChanged(getSelectedDevice(), getDevices());
        }
    }

    private AudioDevice getSelectedDevice() {
        if (audioManager.isSpeakerphoneOn()) return AudioDevice.SPEAKER_PHONE;
        if (audioManager.isBluetoothScoOn()) return AudioDevice.BLUETOOTH;
        if (audioManager.isWiredHeadsetOn()) return AudioDevice.WIRED_HEADSET;
        return AudioDevice.EARPIECE;
    }
}
