/*
 * Plays call sounds. It plays a looping outgoing tone from a raw resource through a MediaPlayer on
 * the voice-call stream, and an incoming ringtone looked up through AppSettings, with vibration
 * delegated to a VibrationController. The incoming ringtone is kept alive by a main-looper Handler
 * that checks it every 800 ms and replays it while the ringing flag is set. stopRinging tears down
 * both paths: it resets the audio mode, cancels vibration, ends the re-check chain and releases
 * the MediaPlayer. The key passed to setRingtoneUri is shared with the VibrationController and
 * read by startRinging.
 */
package com.jalranex.droidtranslator.util.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.session.AppSettings;

import java.io.IOException;

public class RingtonePlayer {
    private Ringtone ringtone;
    private Handler handler;
    private Context context;
    private VibrationController vibrationController;
    private MediaPlayer mediaPlayer = null;
    private boolean ringing;
    private String ringtoneUri = "";
    /**
     * Message code for the 800 ms ringtone re-check; stopRinging removes queued messages with this
     * code.
     */
    private static final int RINGTONE_CHANGE_RAW = 222;

    public RingtonePlayer(Context _context) {
        this.ringing = false;
        ringtone = null;
        // Bound to the main looper, so every re-check runs on the UI thread whichever thread
        // called startRinging. While ringing is true it restarts the ringtone once it is no longer
        // playing, then reposts itself. Once ringing is false it stops a still-playing ringtone
        // and drops it, which ends the loop.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.e("TAGGG", "currentRingtone is null: " + (ringtone == null) + " isRunning: " + ringing + " isPlaying: " + ((ringtone != null) && ringtone.isPlaying()));
                if (ringtone != null) {
                    if (ringing) {
                        if (!ringtone.isPlaying()) {
                            ringtone.play();
                        }
                        // Reposting happens only in the ringing branch, so the chain stops by
                        // itself on the first tick after ringing turns false.
                        sendEmptyMessageDelayed(RINGTONE_CHANGE_RAW, 800);
                    } else if (ringtone.isPlaying()) {
                        ringtone.stop();
                        ringtone = null;
                    }
                }
            }
        };
        this.context = _context;
        vibrationController = new VibrationController(context);
    }

    /**
     * The same key goes to the vibration controller, so the sound lookup and the vibration setting
     * refer to one ringtone entry.
     */
    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
        vibrationController.setRingtoneUri(ringtoneUri);
    }

    public void playOutgoingTone(boolean wifiConnected) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        Resources res = context.getResources();
        AssetFileDescriptor afd = res.openRawResourceFd(R.raw.outgoing_call);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        mediaPlayer.setLooping(true);
        try {
            // The offset and length are required because the descriptor of a raw resource points
            // into the packaged file; the descriptor alone would read from that file's start.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // The descriptor is closed whether or not prepare succeeded; MediaPlayer does not need
            // it after setDataSource returns.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The started player stays in mediaPlayer until stopRinging stops and releases it.
        mediaPlayer.start();
    }

    /**
     * Any exception is printed and swallowed, so callers cannot tell whether ringing started.
     */
    public void startRinging(boolean isFirstCall) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            if (am != null) {
                int currentVolume = am.getStreamVolume(AudioManager.STREAM_RING);
                int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);

                double logVolume;
                if (isFirstCall && currentVolume != 0 && currentVolume > 0.3f*maxVolume) {
                    logVolume = Math.log(70);
                    logVolume = Math.log(100);
                } else {
                    logVolume = Math.log(maxVolume - currentVolume);
                    logVolume = Math.log(maxVolume);
                }

                Uri ringtoneUri = AppSettings.getInstance().getCallRingtoneUri(this.ringtoneUri);

                // A "soundless" setting returns before the mode change and before vibration, so
                // that choice also suppresses vibrating.
                if(ringtoneUri.toString().equals("soundless")){
                    return;
                }
                am.setMode(AudioManager.MODE_RINGTONE);

                // With the ring stream muted, no ringtone is created and ringing stays false;
                // vibration below is still requested.
                if (am.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                    ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
                    if (ringtone != null) {
                        ringtone.play();
                        ringing = true;
                        // Starts the re-check chain that the handler keeps alive.
                        handler.sendEmptyMessageDelayed(RINGTONE_CHANGE_RAW, 800);
                    }

                }
            }

            // Reached even when there is no AudioManager or the ring volume is zero.
            vibrationController.vibrateIfAllowed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true returns audio to normal mode; false leaves it in communication mode.
     */
    public void stopRinging(boolean handleAudioManagerMode) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if(handleAudioManagerMode){
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } else {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
            }
            vibrationController.cancelVibration();
            if (ringtone != null) {
                // Removing queued re-checks ends the chain at once rather than on the next tick.
                handler.removeMessages(RINGTONE_CHANGE_RAW);
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
                ringtone = null;
            }
            // Cleared even when no ringtone was playing, so a later handler tick stops instead of
            // replaying.
            ringing = false;

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // The player is reset and released, then nulled so a repeated stop skips it and
                // playOutgoingTone builds a new one.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
