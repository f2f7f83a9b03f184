/*
 * Renders a chat row for an audio file message, covering sender info, track name and duration, a
 * seek bar, a play toggle and the state of a file transfer. Play taps and seek drags go out
 * through AudioActionListener with the adapter position. Download taps post a DownloadFileInfo on
 * the default EventBus. onProgress runs from bind and also serves as the ProgressListener
 * callback. It writes state and progress onto the message, then switches the download button, the
 * progress ring and the control lock. The track duration is read asynchronously, and each
 * subscription is added to getDisposables().
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.ProgressListener;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.messaging.DownloadFileInfo;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.MessageStatusHelper;

import org.greenrobot.eventbus.EventBus;

public class AudioMessageViewHolder extends MessageViewHolder<FileMessage> implements ProgressListener {
    private final SeekBar seekBar;
    /**
     * Package-visible so the subclass can use it. It is set by bind, and every click, seek and
     * progress handler reads it at the moment it fires, never at the moment it was created.
     */
    FileMessage message;
    private View container;
    private ToggleButton playToggle;
    private android.widget.ImageView userIcon;
    private TextView currentTime;
    private TextView trackDuration;
    private AudioActionListener listener;
    private TextView trackName;
    /**
     * Read by the seek bar's touch listener. Returning true consumes the touch, so the bar cannot
     * be dragged while this is set.
     */
    private boolean touchBlocked;
    private TextView senderName;
    private DonutProgress downloadProgress;
    /**
     * Package-visible because the translated subclass checks its visibility to decide whether to
     * offer translation.
     */
    ImageView downloadButton;

    public AudioMessageViewHolder(View v, AudioActionListener listener) {
        super(v);

        setDateView((TextView) v.findViewById(R.id.audio_current_day));

        container = v.findViewById(R.id.audio_container);

        setStatusIcon((android.widget.ImageView) v.findViewById(R.id.audio_state_indicator));
        userIcon = (ImageView) v.findViewById(R.id.audio_user_icon);
        playToggle = (ToggleButton) v.findViewById(R.id.audio_control_icon);
        downloadProgress = (DonutProgress) v.findViewById(R.id.audio_download_progress);

        trackName = (TextView) v.findViewById(R.id.audio_track_name);
        currentTime = (TextView) v.findViewById(R.id.audio_track_current_time);
        trackDuration = (TextView) v.findViewById(R.id.audio_track_duration);

        seekBar = (SeekBar) v.findViewById(R.id.audio_track_seek_bar);

        downloadButton = (ImageView) v.findViewById(R.id.audio_download_button);

        setSelectButton((ToggleButton) v.findViewById(R.id.chat_item_checked_toggle));

        setTimeView((TextView) v.findViewById(R.id.audio_text_send_date_tv));
        senderName = (TextView) v.findViewById(R.id.sender_name);

        this.listener = listener;

        // Routes touches on the bubble into the base class's gesture handling.
        container.setOnTouchListener(getTouchListener());

        // Swallow seek bar touches while the controls are locked
        seekBar.setOnTouchListener((view, motionEvent) -> touchBlocked);
    }

    /**
     * A size of -1 means no override, so the layout's text size is kept.
     */
    protected void applyTextSize(FileMessage message) {
        if (trackName != null && message.getTextSize() != -1)
            trackName.setTextSize(message.getTextSize());
    }

    @Override
    public void bind(FileMessage message, User contact) {
        this.message = message;
        if (message.getDirection() == AbstractMessage.Direction.Incoming) {
            // Group chats are recognised by the "group_" peer id prefix. Only there does an
            // incoming row show the sender's name.
            if (message.getPeerId().startsWith("group_")) {
                senderName.setText(contact.getName());
                senderName.setVisibility(View.VISIBLE);
            } else {
                senderName.setVisibility(View.GONE);
            }
        }

        updateDateHeader(message);

        loadTrackInfo();

        // Replays the stored progress and state, so a recycled row shows this message's transfer
        // state rather than the previous one's.
        onProgress(this.message.getProgress(), this.message.getState());

        setTimeText(this.message, getTimeView());

        setGestureListener(new MessageGestureListener(this.message));

        bindSender(message, contact);

        bindClickListeners(message);

        updateSelectVisibility(message);

        // The listeners are recreated on each bind. They capture no message and read the current
        // field when clicked.
        playToggle.setOnClickListener(createPlayClickListener());
        downloadButton.setOnClickListener(createDownloadClickListener());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && listener != null) {
                    // Converts the bar's percent into a track position: 25 on a 12000 duration
                    // gives 3000. Only user drags pass the fromUser check, so the setProgress
                    // calls elsewhere never echo back as seeks.
                    int position = progress * AudioMessageViewHolder.this.message.getTrackDuration() / 100;
                    showCurrentTime(position);
                    AudioMessageViewHolder.this.message.setCurrentTrackPosition(position);
                    listener.onSeek(position, getAdapterPosition());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        playToggle.setChecked(this.message.isPlaying());

        applyTextSize(message);
    }

    /**
     * Incoming rows load the contact avatar and make it open the contact callback. Outgoing rows
     * hide the avatar and show the delivery state icon instead.
     */
    private void bindSender(AbstractMessage message, User contact) {
        setContact(contact);
        if (message.getDirection() == AbstractMessage.Direction.Incoming) {
            ImageLoader.getInstance().loadUserAvatar(contact.getUserId(), userIcon);
            userIcon.setOnClickListener(view -> invokeContactCallback());
        } else {
            userIcon.setVisibility(View.GONE);
            updateState(message.getState());
        }
    }

    @Override
    protected int getStateIcon(int state) {
        // The status icon is picked by the helper under the "audio" key.
        return MessageStatusHelper.getStatusIconForType(state, "audio");
    }

    /**
     * The duration arrives later on the subscription. The track name is set at once, at the end of
     * this method.
     */
    public void loadTrackInfo() {

        getDisposables().add(AppUtils.getMediaDurationAsync(message.getFilePath()).subscribe((trackDuration) -> {
            // The fields are checked again because the callback can run after the row has changed.
            if (message != null && AudioMessageViewHolder.this.trackDuration != null && seekBar != null && currentTime != null) {
                message.setTrackDuration(trackDuration);

                // A zero duration shows the placeholder text instead of " / 0:00"-style output.
                if (message.getTrackDuration() != 0) {
                    AudioMessageViewHolder.this.trackDuration.setText(" / " + AppUtils.formatDuration(message.getTrackDuration()));
                } else {
                    AudioMessageViewHolder.this.trackDuration.setText(R.string.placeholder_track_duration);
                }

                // A non-zero position with a non-zero duration is turned into a percent, e.g. 3000
                // of 12000 gives 25. Otherwise the bar resets and shows the position placeholder.
                if (message.getCurrentTrackPosition() != 0 && message.getFilePath() != null
                        && message.getTrackDuration() != 0) {
                    seekBar.setProgress(message.getCurrentTrackPosition() * 100 / message.getTrackDuration());
                    currentTime.setText(AppUtils.formatDuration(message.getCurrentTrackPosition()));
                } else {
                    seekBar.setProgress(0);
                    currentTime.setText(R.string.placeholder_track_position);
                }
            }
        }, Throwable::printStackTrace));

        trackName.setText(message.getFileName());
    }

    private void showCurrentTime(int position) {
        currentTime.setText(AppUtils.formatDuration(position));
    }

    /**
     * Ignores a null position. When the duration is zero, it updates the time text but leaves the
     * bar unchanged, which avoids dividing by zero. A position of 6000 on a 12000 duration sets
     * the bar to 50.
     */
    public void setPlaybackPosition(Integer position) {

        if (currentTime != null && seekBar != null && position != null) {
            showCurrentTime(position);
            Log.e("AudioViewHolder", "setCurrentPosition: position: " + position + " trackDuration: " + message.getTrackDuration());
            if (message.getTrackDuration() != 0) {
                int progress = position * 100 / message.getTrackDuration();
                seekBar.setProgress(progress);
            }
        }
    }

    /**
     * A null value leaves the toggle as it is.
     */
    public void setPlaying(Boolean isPlaying) {
        if (playToggle != null && isPlaying != null) {
            playToggle.setChecked(isPlaying);
        }
    }

    /**
     * Before any progress arrives, it disables play and swaps the button for the progress ring. It
     * then posts the peer id, packet id, path and size for the download.
     */
    private View.OnClickListener createDownloadClickListener() {
        return v -> {
            playToggle.setEnabled(false);
            downloadButton.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.VISIBLE);

            EventBus.getDefault().post(new DownloadFileInfo(message.getPeerId(),
                    message.getPacketId(), message.getFilePath(), message.getFileSize()));
        };
    }

    private View.OnClickListener createPlayClickListener() {
        return v -> {
            // Play taps are ignored until the message has a file path.
            if (listener != null && message != null && message.getFilePath() != null) {
                listener.onClick(message, getAdapterPosition());
            }
        };
    }

    /**
     * Disables play, blocks seek touches and hides the bar and both time labels. unlockControls
     * reverses all four steps.
     */
    public void lockControls() {
        playToggle.setEnabled(false);
        touchBlocked = true;

        seekBar.setVisibility(View.GONE);
        currentTime.setVisibility(View.GONE);
        trackDuration.setVisibility(View.GONE);
    }

    public void unlockControls() {
        playToggle.setEnabled(true);
        touchBlocked = false;

        seekBar.setVisibility(View.VISIBLE);
        currentTime.setVisibility(View.VISIBLE);
        trackDuration.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onItemLongPress() {
        super.onItemLongPress();

        // Besides the base handling, a long press reports the message to the state listener.
        if (getStateListener() != null) {
            getStateListener().onMessageClick(message);
        }
    }

    @Override
    public void onProgress(double progress, int state) {

        // Stored first, so a later bind replays the same values.
        message.setState(state);
        message.setProgress(progress);

        // Only incoming messages in state 2 or 3 show the download button.
        if ((state == 2 || state == 3) && message.getDirection() == AbstractMessage.Direction.Incoming) {
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
        }

        // Controls lock for incoming messages in states 2 to 4, and for any message whose progress
        // lies strictly between 0 and 1.
        if (((state == 2 || state == 3 || state == 4) && message.getDirection() == AbstractMessage.Direction.Incoming) ||
                (progress < 1.0 && progress > 0.0)) {
            lockControls();
        } else {
            unlockControls();
        }

        // Transfer in progress: show the percentage instead of the download button
        if ((state == 0 && message.getDirection() != AbstractMessage.Direction.Incoming
                || (state == 3 || state == 4) && message.getDirection() == AbstractMessage.Direction.Incoming)
                && progress < 1.0 && progress > 0.0) {
            lockControls();
            downloadButton.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.VISIBLE);
            // Truncates to a whole percent: 0.42 shows "42%", and 0.999 shows "99%".
            int intProgress = (int) (progress * 100);
            downloadProgress.setProgress(intProgress);
            downloadProgress.setText(intProgress + "%");
        } else {
            downloadProgress.setVisibility(View.GONE);
            // The state icon is refreshed only at exactly 0 or 1. Any other progress outside the
            // in-transfer case leaves the icon as it was.
            if (progress == 0.0 || progress == 1.0) {
                updateState(message.getState());
            }
        }

        // State 5 runs loadTrackInfo again, so the duration and position are read from the file
        // again.
        if (state == 5) {
            loadTrackInfo();
        }
    }

    /**
     * onClick receives the message and its adapter position. onSeek receives the new track
     * position and the adapter position.
     */
    public interface AudioActionListener {
        void onClick(FileMessage message, int position);

        void onSeek(int time, int position);
    }
}
