/*
 * Vibrates in a repeating pattern when AppSettings enables vibration for the current ringtone key
 * and the ringer is not silent; cancelVibration stops it.
 */
package com.jalranex.droidtranslator.util.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.jalranex.droidtranslator.session.AppSettings;

public class VibrationController {
    private Context context;
    private Vibrator vibrator;
    private String ringtoneUri = "";

    public VibrationController(Context _context) {
        this.context = _context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    public void vibrateIfAllowed() {
        if (AppSettings.getInstance().isVibrationEnabled(ringtoneUri)
                && ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            vibrate();
        }

    }

    public void cancelVibration(){
        vibrator.cancel();
    }

    public void vibrate() {
        // Alternates wait and vibrate durations in ms, starting with a 0 ms wait; one cycle lasts
        // 2200 ms. Repeat index 0 loops from the start until it is cancelled.
        long[] pattern = {0, 200, 200, 500, 200, 200, 200, 200, 500};
        vibrator.vibrate(pattern, 0);
    }


}
