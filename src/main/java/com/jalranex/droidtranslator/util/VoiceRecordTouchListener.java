/*
 * Drives press-and-hold voice recording on one view. A long click starts a MediaRecorder writing
 * AAC in MPEG-4 to a new file, moves while recording slide the view left and fade it, and lifting
 * the finger ends the recording. Sliding far enough cancels and deletes the file, and recordings
 * under one counted second are discarded too. onLongClick, onTouch and the timer runnable share
 * the recording, cancelled and recorderStarted flags, and every outcome is reported through
 * RecordingCallback.
 */
package com.jalranex.droidtranslator.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;

public class VoiceRecordTouchListener implements View.OnLongClickListener, View.OnTouchListener {

    private View view;

    private MediaRecorder recorder;
    private String filePath;
    /**
     * recording marks the gesture in progress; recorderStarted marks a running MediaRecorder and
     * also keeps the timer ticking.
     */
    private boolean recording;
    private boolean cancelled;
    private boolean recorderStarted;
    private float startX;
    private float lastTouchX;
    private float cancelDistance;
    private Vibrator vibrator;
    private TextView timerText;
    /**
     * Counted by the timer in 100 ms steps rather than read from a clock; finishRecording compares
     * it with 1000.
     */
    private long elapsedMillis;

    private Handler handler;
    private RecordingCallback callback;

    public VoiceRecordTouchListener(Context context, View view, RecordingCallback callback,
                                    float cancelDistance) {
        this.view = view;
        this.callback = callback;
        this.cancelDistance = cancelDistance;
        this.timerText = (TextView) view.findViewById(R.id.tv_recording_time);
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.handler = new Handler();
        lastTouchX = 0;
        // Resting position, used to reset the translation on release and as the limit for dragging
        // right.
        startX = view.getX();
    }

    /**
     * Consumes move and up events only while recording, so other touches still reach the view's
     * normal handling, including the long click that starts recording.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (recording) {
                    finishRecording();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (recording) {
                    handleDrag(event);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        // recording is set before startRecording and reset if the recorder failed, which is then
        // reported as denied. Returning true consumes the long click.
        if (callback.canStartRecording()) {
            vibrator.vibrate(50);
            recording = true;
            cancelled = false;
            startRecording();
            if (recorderStarted) {
                callback.onRecordingStarted();
            } else {
                recording = false;
                callback.onRecordingDenied();
            }
        } else {
            callback.onRecordingDenied();
        }
        return true;
    }

    private void finishRecording() {
        view.setTranslationX(startX);
        view.setAlpha(1);
        // When the drag already cancelled, cancelRecording has run and nothing more is done; under
        // 1000 counted ms the file is discarded as a cancel.
        if (!cancelled && filePath != null) {
            if (elapsedMillis >= 1000) {
                stopRecorder();
                callback.onRecordingFinished(filePath);
            } else {
                cancelRecording();
            }
        }
        recording = false;
    }

    private void handleDrag(MotionEvent event) {
        // Delta from the previous move's x. Alpha drops by 1 per 400 px dragged left, e.g. a 40 px
        // move lowers it by 0.1.
        float deltaX = event.getX() - lastTouchX;
        lastTouchX = event.getX();
        float newX = view.getTranslationX() + deltaX;
        float alpha = view.getAlpha() + deltaX / 400;
        // Cancels once half the view width (integer division) plus the offset falls below
        // cancelDistance, e.g. width 200 and cancelDistance 50 cancel when newX passes -50. The
        // cancelled flag makes this fire once.
        if (cancelDistance > view.getWidth() / 2 + newX && !cancelled) {
            cancelled = true;
            cancelRecording();
        }
        // The view follows the finger only while newX is not past startX.
        if (newX <= startX) {
            view.setTranslationX(newX);
            view.setAlpha(alpha);
        }
    }

    private void startRecording() {
        if (!recorderStarted) {
            elapsedMillis = 0;
            filePath =
                    FileUtils.getNewAudioMessagePath();
            // 16 kHz mono from the microphone; the source is set before the output format and the
            // encoder after it, as MediaRecorder requires.
            recorder = new MediaRecorder();
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioChannels(1);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(filePath);
            try {
                recorder.prepare();
                recorder.start();
                recorderStarted = true;
                startTimer();
            } catch (Exception e) {
                recorderStarted = false;
                recorder.release();
                recorder = null;
                deleteRecordingFile();
            }
        }
    }

    private void stopRecorder() {
        if (recorder == null || !recorderStarted) {
            recorderStarted = false;
            return;
        }
        try {
            // recorderStarted is cleared before stop so the timer stops reposting. An exception
            // from stop() is ignored, and release runs in finally either way.
            recorderStarted = false;
            recorder.stop();
        } catch (Exception ignored) {
        } finally {
            recorder.release();
            recorder = null;
        }
    }

    private void cancelRecording() {
        stopRecorder();
        deleteRecordingFile();
        callback.onRecordingCancelled();
    }

    private void startTimer() {
        // post the runnable
        handler.post(new Runnable() {
            @Override
            public void run() {
                // get increased time elapsed
                elapsedMillis += 100;
                // Each tick adds 100 ms and reposts itself while recorderStarted is true, so the
                // timer ends on the tick after stopRecorder.
                String string = AppUtils.formatDurationPrecise(elapsedMillis);
                updateTimerText(string);
                // continue the timer runnable
                if (recorderStarted) handler.postDelayed(this, 100);
            }
        });
    }

    private void updateTimerText(String text) {
        timerText.setText(text);
    }

    /**
     * filePath becomes null, which makes finishRecording skip any further stop or callback.
     */
    private void deleteRecordingFile() {
        FileUtils.deleteFile(filePath);
        filePath = null;
    }

    public interface RecordingCallback {
        boolean canStartRecording();
        void onRecordingStarted();
        void onRecordingCancelled();
        void onRecordingFinished(String audioFileName);
        void onRecordingDenied();
    }
}
