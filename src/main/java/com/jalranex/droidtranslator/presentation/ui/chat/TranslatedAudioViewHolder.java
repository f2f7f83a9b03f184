/*
 * Adds speech recognition and translation text to the audio row. It takes second references to the
 * base's play toggle, seek bar and time view, using the same view ids. Through these it replaces
 * the base's locking and duration display. The translate button either asks TranslationListener
 * for a translation, showing a spinner while a processing flag is set, or toggles an existing
 * translation. showTranslation receives results and writes the texts and a visibility flag onto
 * the message, so a later bind draws the same state again.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.util.AppUtils;

public class TranslatedAudioViewHolder extends AudioMessageViewHolder {

    private TextView currentTime2;
    private ToggleButton playToggle2;
    private SeekBar seekBar2;
    private TranslationListener listener2;
    private android.widget.ImageView translateButton;
    private TextView originalText;
    private View translatedContainer;
    private TextView recognizedText;
    private ProgressBar progressBar;

    /**
     * This flag takes over from the base flag, because the constructor replaces the seek bar's
     * touch listener.
     */
    private boolean touchBlocked2;

    public TranslatedAudioViewHolder(View v, AudioActionListener listener, TranslationListener listener2) {
        super(v, listener);

        this.listener2 = listener2;

        setDateView((TextView) v.findViewById(R.id.audio_current_day));
        currentTime2 = (TextView) v.findViewById(R.id.audio_track_current_time);
        playToggle2 = (ToggleButton) v.findViewById(R.id.audio_control_icon);
        seekBar2 = (SeekBar) v.findViewById(R.id.audio_track_seek_bar);
        translateButton = (ImageView) v.findViewById(R.id.iv_translate_audio_message);
        originalText = (TextView) v.findViewById(R.id.in_text_original_mess);
        translatedContainer = v.findViewById(R.id.ll_recognized_container);
        recognizedText = (TextView) v.findViewById(R.id.in_text_recognized_mess);
        progressBar = (ProgressBar) v.findViewById(R.id.pb_translation_progress);

        // This is the same SeekBar the base holds. Setting a new touch listener replaces the base
        // one, so only touchBlocked2 blocks dragging from here on.
        seekBar2.setOnTouchListener((view, motionEvent) -> touchBlocked2);
    }

    @Override
    public void bind(FileMessage message, User contact) {
        // super.bind calls onProgress, loadTrackInfo and applyTextSize, so this class's overrides
        // run there.
        super.bind(message, contact);

        updateDateHeader(message);

        setupTranslateClick();

        updateRecognizedVisibility();

        updatePrimaryText();

        updateTranslateButtonVisibility();

        updateProgress();

        applyTextSize(message);
    }

    @Override
    protected void applyTextSize(FileMessage message) {
        if (message.getTextSize() != -1) {
                originalText.setTextSize(message.getTextSize());
                recognizedText.setTextSize(message.getTextSize());
        }
    }

    private void setupTranslateClick() {
        translateButton.setOnClickListener(view -> {
            // With no translated text yet, the tap requests a translation. Otherwise it toggles
            // whether the translation is shown.
            if (message.getTranslatedText() == null || message.getTranslatedText().isEmpty()) {
                if (listener2 != null) {
                    // The flag is set before the callback, so updateProgress shows the spinner and
                    // hides the translate button right away.
                    message.setProcessingVoiceTranslation(true);

                    updateProgress();

                    listener2.onClick(message);
                }
            } else {
                message.setVisibleVoiceTranslation(!message.isVisibleVoiceTranslation());

                updatePrimaryText();

                updateRecognizedVisibility();
            }
        });
    }

    private void updateProgress() {
        if (message.isProcessingVoiceTranslation()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        updateTranslateButtonVisibility();
    }

    /**
     * Hides the main text and clears the visibility flag whenever either text is missing or the
     * flag is off. Otherwise it shows the translated text when hasTranslation holds, and the
     * original text when it does not.
     */
    private void updatePrimaryText() {
        String translatedText = message.getTranslatedText();
        String originalText = message.getOriginalText();

        if (translatedText == null || translatedText.isEmpty() || !message.isVisibleVoiceTranslation() ||
                originalText == null || originalText.isEmpty()) {
            message.setVisibleVoiceTranslation(false);
            this.originalText.setVisibility(View.GONE);
        } else {
            if (hasTranslation()) {
                showTranslatedText(translatedText);
            } else {
                this.originalText.setVisibility(View.VISIBLE);
                this.originalText.setText(originalText);
            }
        }
    }

    /**
     * The recognized block appears only with original text, the visibility flag set and
     * hasTranslation true.
     */
    private void updateRecognizedVisibility() {
        String originalText = message.getOriginalText();

        if (originalText == null || originalText.isEmpty() || !message.isVisibleVoiceTranslation() || !hasTranslation()) {
            translatedContainer.setVisibility(View.GONE);
        } else {
            showRecognizedText(originalText);
        }
    }

    private void updateTranslateButtonVisibility() {
        int state = message.getState();
        // The translate button shows only in state 3 or 5, when the download button is not visible
        // and no translation is pending.
        if ((state == 3 || state == 5) && downloadButton.getVisibility() != View.VISIBLE && !message.isProcessingVoiceTranslation()) {
            translateButton.setVisibility(View.VISIBLE);
        } else {
            translateButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgress(double progress, int state) {
        super.onProgress(progress, state);

        message.setState(state);

        // Runs after the base has switched the download button, so its visibility is already
        // current.
        updateTranslateButtonVisibility();
    }

    /**
     * Clears the pending flag first. If either text is empty, both text areas are hidden.
     */
    public void showTranslation(String originalText, String translatedText) {
        if (message.isProcessingVoiceTranslation()) {
            message.setProcessingVoiceTranslation(false);
            updateProgress();
        }

        if (originalText == null || originalText.isEmpty() || translatedText == null || translatedText.isEmpty()) {
            this.originalText.setVisibility(View.GONE);
            translatedContainer.setVisibility(View.GONE);
        } else {
            // hasTranslation checks the translated text stored before this call. On a first result
            // it is false, and only the second argument is stored and shown. When a translation
            // already exists, the first argument goes into the translated text and main view, and
            // the second into the original text and recognized view.
            if (!hasTranslation()) {
                showTranslatedText(translatedText);
            } else {
                showTranslatedText(originalText);
                showRecognizedText(translatedText);
            }
        }
    }

    /**
     * Writes its argument into the message's translated text and the main text view, and sets the
     * visibility flag.
     */
    private void showTranslatedText(String originalText) {
        message.setTranslatedText(originalText);
        message.setVisibleVoiceTranslation(true);

        this.originalText.setVisibility(View.VISIBLE);
        this.originalText.setText(originalText);
    }

    private void showRecognizedText(String translatedText) {
        // Does nothing unless hasTranslation holds. Otherwise it writes its argument into the
        // message's original text.
        if (hasTranslation()) {
            message.setOriginalText(translatedText);
            message.setVisibleVoiceTranslation(true);

            translatedContainer.setVisibility(View.VISIBLE);
            recognizedText.setVisibility(View.VISIBLE);
            recognizedText.setText(translatedText);
        }
    }

    /**
     * Replaces the base version, so the track name and the " / duration" label are not set.
     * Without a saved position, the position view shows the total duration.
     */
    @Override
    public void loadTrackInfo() {
        getDisposables().add(AppUtils.getMediaDurationAsync(message.getFilePath()).subscribe((trackDuration) -> {
            if (message != null && seekBar2 != null && currentTime2 != null) {
                message.setTrackDuration(trackDuration);

                if (message.getCurrentTrackPosition() != 0 && message.getFilePath() != null
                        && message.getTrackDuration() != 0) {
                    seekBar2.setProgress(message.getCurrentTrackPosition() * 100 / message.getTrackDuration());
                    currentTime2.setText(AppUtils.formatDuration(message.getCurrentTrackPosition()));
                } else {
                    seekBar2.setProgress(0);
                    currentTime2.setText(AppUtils.formatDuration(message.getTrackDuration()));
                }
            }
        }, Throwable::printStackTrace));
    }

    /**
     * True only when both the contact and the message have translation enabled and the message
     * holds non-empty translated text.
     */
    private boolean hasTranslation() {
        return getContact() != null && message != null && getContact().getTranslationEnabled()
                && message.isTranslationEnabled() && message.getTranslatedText() != null && !message.getTranslatedText().isEmpty();
    }

    /**
     * Does not call super, so the seek bar and time views stay visible while locked. playToggle2
     * is the same view as the base toggle.
     */
    @Override
    public void lockControls() {
        playToggle2.setEnabled(false);
        touchBlocked2 = true;
    }

    @Override
    public void unlockControls() {
        playToggle2.setEnabled(true);
        touchBlocked2 = false;
    }

    public interface TranslationListener {
        void onClick(FileMessage message);
    }
}
