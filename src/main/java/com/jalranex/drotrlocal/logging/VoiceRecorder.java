/*
 * Captures mono 16-bit microphone audio on a background thread and reports utterances to a
 * Listener: onSpeechStart, onAudio for each chunk, then onSpeechEnd. start stops any earlier
 * session, opens an AudioRecord at the first working sample rate and launches RecordLoop. A
 * lastSpeechTime of Long.MAX_VALUE means no utterance is open. Every change to it happens under
 * lock, so end events from the caller's thread cannot interleave with the loop's.
 */
package com.jalranex.drotrlocal.logging;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.jalranex.drotrlocal.callback.ResultCallback;

import static android.media.AudioFormat.CHANNEL_IN_MONO;
import static android.media.AudioFormat.ENCODING_PCM_16BIT;

public class VoiceRecorder {

    /**
     * Tried in this order, and the first rate whose AudioRecord initializes is used.
     */
    private static final int[] SAMPLE_RATES = {16000, 11025, 22050, 44100};

    public static abstract class Listener {

        /**
         * The loop calls these on the recording thread, but onSpeechEnd can also come from a
         * thread calling pause, stop or endUtterance.
         */
        public void onSpeechStart() {
        }

        public void onAudio(byte[] data, int size) {
        }

        public void onSpeechEnd() {
        }
    }

    private final Listener listener;

    private AudioRecord audioRecord;

    private Thread recordingThread;

    private byte[] buffer;

    /**
     * Volatile because the loop reads it outside the lock. It is checked again under the lock
     * after each read.
     */
    private volatile boolean paused = false;
    private final Object lock = new Object();

    // Last time voice was detected
    private long lastSpeechTime = Long.MAX_VALUE;
    // Speech start time
    private long speechStartTime;

    /**
     * The flag is set before endUtterance, so a read already in progress sees it under the lock
     * and cannot reopen the utterance.
     */
    public void pause() {
        paused = true;
        endUtterance();
    }

    public void resume() {
        paused = false;
    }

    public VoiceRecorder(Listener listener) {
        this.listener = listener;
    }

    /**
     * Calling start twice still leaves one session, because the earlier thread and recorder are
     * stopped first. It throws if no sample rate works, and the callback gets true as soon as the
     * thread starts, before any audio arrives.
     */
    public void start(ResultCallback<Void> callback) {
        // Stop recording if it is currently ongoing.
        stop();
        // Try to create a new recording session.
        audioRecord = createAudioRecord();
        if (audioRecord == null) {
            throw new RuntimeException("Cannot instantiate VoiceRecorder");
        }
        // Start recording.
        audioRecord.startRecording();
        // Start processing the captured audio.
        recordingThread = new Thread(new RecordLoop());
        recordingThread.start();
        if(callback!=null) {
            callback.onComplete(true,null,null);
        }
    }

    public void stop() {
        stopWithCallback(null);
    }
    /**
     * The thread is interrupted, not joined, so its last read may still be running. RecordLoop
     * keeps its own references, and a failed read gives a negative size that is never forwarded.
     */
    public void stopWithCallback(ResultCallback<Void> callback) {
        endUtterance();
        if (recordingThread != null) {
            recordingThread.interrupt();
            recordingThread = null;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        buffer = null;
        if(callback!=null) {
            callback.onComplete(true, null, null);
        }
    }

    /**
     * Notifies {@link Listener#onSpeechEnd} if an utterance is in progress.
     */
    public void endUtterance() {
        synchronized (lock) {
            if(lastSpeechTime!= Long.MAX_VALUE) {
                lastSpeechTime = Long.MAX_VALUE;
                listener.onSpeechEnd();
            }
        }
    }


    public int getSampleRate() {
        if (audioRecord != null) {
            return audioRecord.getSampleRate();
        }
        return 0;
    }

    // AudioRecord factory
    private  AudioRecord createAudioRecord() {
        for (int sampleRate : SAMPLE_RATES) {
            final int sizeInBytes = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_IN_MONO, ENCODING_PCM_16BIT);
            // An unsupported rate gives ERROR_BAD_VALUE and is skipped. A recorder that fails to
            // initialize is released before the next rate is tried.
            if (sizeInBytes == AudioRecord.ERROR_BAD_VALUE) {
                continue;
            }
            final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,CHANNEL_IN_MONO, ENCODING_PCM_16BIT, sizeInBytes);
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                // buffer must be set before RecordLoop is built, since RecordLoop copies it when
                // constructed.
                buffer = new byte[sizeInBytes];
                return audioRecord;
            } else {
                audioRecord.release();
            }
        }
        return null;
    }

    private class RecordLoop implements Runnable {
        // Taken when the loop is created, so clearing the outer fields in stop() does not affect it.
        private final AudioRecord record = audioRecord;
        private final byte[] data = buffer;

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                if(paused){
                    continue;
                }
                final int size = record.read(data, 0, data.length);
                final long now = System.currentTimeMillis();
                synchronized (lock) {
                    if (paused) {
                        continue;
                    }
                    // Voice at 0 ms opens an utterance, later silent chunks keep being forwarded,
                    // and a silent chunk 2,001 ms after the last voiced one closes it. Continuous
                    // voice is cut once 30,000 ms have passed since speechStartTime, and the next
                    // voiced chunk opens a new utterance.
                    if (hasVoice(data, size)) {
                        if (lastSpeechTime == Long.MAX_VALUE) {
                            speechStartTime = now;
                            listener.onSpeechStart();
                        }
                        listener.onAudio(data, size);
                        lastSpeechTime = now;
                        // End utterances that run too long.
                        if (now - speechStartTime > 30_000)
                            onSpeechEnd();
                    } else if (lastSpeechTime != Long.MAX_VALUE) {
                        // A failed read returns a negative count, and this check keeps it from the
                        // listener.
                        if (size > 0)
                            listener.onAudio(data, size);
                        if (now - lastSpeechTime > 2_000)
                            onSpeechEnd();
                    }
                }
            }
        }

        /**
         * Runs only inside the loop's synchronized block, so it needs neither the lock nor the
         * open-utterance check that endUtterance makes.
         */
        private void onSpeechEnd() {
            lastSpeechTime = Long.MAX_VALUE;
            listener.onSpeechEnd();
        }

        /**
         * Each byte pair is read as low byte then high byte, both as absolute signed values:
         * |high| shifted left by 8, plus |low|. A high byte of magnitude 5 reaches at most 1280 +
         * 128 = 1408, while 6 gives at least 1536, so a sample counts as voice exactly when its
         * high byte's magnitude is 6 or more. Only whole pairs are checked, so a size of 1 or
         * less, including a negative size, gives false.
         */
        private boolean hasVoice(final byte[] buffer, final int size) {
            if (buffer == null || buffer.length == 0)
                return false;
            // Voice is present if any 16-bit sample exceeds the threshold.
            for (int i = 0; i < size - 1; i += 2) {
                int value = buffer[i+1];
                if(value < 0)
                    value *= -1;
                if ((value << 8) + Math.abs(buffer[i]) > 1500)
                    return true;
            }
            return false;
        }
    }
}
