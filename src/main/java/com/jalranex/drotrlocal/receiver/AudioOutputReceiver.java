/*
 * Forwards the app's audio-disconnected broadcast to a listener given at construction.
 * AudioSwitcherService sends that broadcast with a source tag and a speaker number, and this
 * receiver unpacks both and hands them on. Any other action is only logged.
 */
package com.jalranex.drotrlocal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalranex.drotrlocal.logging.Logger;

public class AudioOutputReceiver extends BroadcastReceiver {
    private final String logTag = getClass().getSimpleName();

    private boolean enabled = false;
    private AudioOutputReceiver.Listener listener;

    public AudioOutputReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Matches the exact action string that AudioSwitcherService.broadcastAudioDisconnected
        // sends.
        if (intent.getAction() != null && intent.getAction().equals(
                "com.jalranex.drotrlocal.ACTION_AUDIO_DISCONNECTED")) {
            // The service sends EXTRA_HS for a wired headset and EXTRA_BT for Bluetooth.
            String audio = intent.getStringExtra("EXTRA_AUDIO");
            // Defaults to 0 when the extra is missing; the service sends 1 for the owner side and
            // 2 for the guest side.
            int speaker = intent.getIntExtra("EXTRA_SPEAKER", 0);
            Logger.debug(logTag, " onReceive ACTION_AUDIO_DISCONNECTED " + audio + " " + speaker);
            // The listener passed to the constructor must be non-null, or this call throws.
            listener.onAudioDisconnected(audio, speaker);
        } else {
            Logger.debug(logTag, "onReceive Another Action");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public interface Listener {

        void onAudioDisconnected(String audio, int speaker);
    }
}
