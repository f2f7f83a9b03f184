/*
 * Shows an incoming chat message as a pop-up window above the lock screen, and lets the user
 * reply, call, forward, copy, delete or open the full chat from it. The static showPopUp decides
 * whether anything is shown. It either starts this activity with the message in an intent extra,
 * or passes the message to the open window through activeInstance. onCreate builds a
 * ChatMessagePresenter from that extra, and the ChatMessageView methods implemented here
 * (showPopUp, openImage, playAudio, onDeleted and the rest) are how the screen gets filled and
 * updated. A Timer closes the window after a delay. Touches cancel it through refreshComposing,
 * and onResume, onPause and incoming updates restart it.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.CallMessage;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.LocationMessage;
import com.jalranex.droidtranslator.model.NotificationMessage;
import com.jalranex.droidtranslator.model.SendContactMessage;
import com.jalranex.droidtranslator.model.ServiceMessage;
import com.jalranex.droidtranslator.model.StickerMessage;
import com.jalranex.droidtranslator.model.StickerModel;
import com.jalranex.droidtranslator.model.TextMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.messaging.DownloadFileInfo;
import com.jalranex.droidtranslator.presentation.mvp.chatmessage.ChatMessagePresenter;
import com.jalranex.droidtranslator.presentation.mvp.chatmessage.ChatMessageView;
import com.jalranex.droidtranslator.presentation.ui.adapters.MediaType;
import com.jalranex.droidtranslator.presentation.ui.controls.StickerImageView;
import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiManager;
import com.jalranex.droidtranslator.session.AppSettings;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.DateUtils;
import com.jalranex.droidtranslator.util.ImageLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class MessagePopUpActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, ChatMessageView {

    private ImageView imageMessageView;

    private View textMessageContainer;
    private View voiceMessageContainer;

    private TextView userNameView;
    private TextView userTimeView;
    private TextView messageView;
    private TextView originalMessageView;
    private View dividerView;

    private ImageView avatarView;
    private ImageView flagView;

    private TextView audioTimeView;
    private SeekBar audioSeekBar;

    private View sendButton;
    private View callButton;
    private ImageView callIconView;
    private DonutProgress fileProgress;

    private ImageView senderStatusView;

    private ToggleButton audioControlToggle;
    private EditText inputEditText;

    private StickerImageView stickerImageView;

    private Handler handler;

    private FrameLayout forwardButton;
    private FrameLayout copyButton;
    private FrameLayout deleteButton;

    private MediaPlayer mediaPlayer;
    /**
     * Set in onResume and cleared in onDestroy. The static showPopUp uses it to route a new
     * message into the open window instead of starting another activity, and to allow pop-ups
     * while the app is in the foreground.
     */
    private static MessagePopUpActivity activeInstance;

    private KeyguardManager keyguardManager;
    private NotificationManager notificationManager;

    /**
     * Pending auto-close timer, or null when none is scheduled. refreshComposing cancels and
     * clears it, and scheduleAutoClose replaces it.
     */
    private Timer hideTimer;
    private ChatMessagePresenter presenter;
    /**
     * Untranslated text shown under the divider. It is reset to null at the start of each
     * showPopUp, so only the text-message branch ever leaves it non-null.
     */
    private String originalText;
    /**
     * Main text shown in messageView, and the text the copy button puts on the clipboard.
     */
    private String displayText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        Intent data = getIntent();
        if (data != null) {
            // The message is read as a Parcelable under this key. The peer id extra that showPopUp
            // also puts in the intent is not read here; the presenter takes the peer id from the
            // message itself.
            AbstractMessage message = data.getParcelableExtra("com.jalranex.droidtranslator.presentation.ui.activities.key_msg");
            presenter = new ChatMessagePresenter(message.getPeerId(), AppPreferences.getCurrentUser(this), this, message);
        }
    }

    private void initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Together these flags turn the screen on, keep it on, and show the window over the
            // keyguard or dismiss it, so the pop-up is visible on a locked device.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setContentView(R.layout.notification_pop_up_activity_layout);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        handler = new Handler();
        imageMessageView = findViewById(R.id.iv_image_message);
        textMessageContainer = findViewById(R.id.sv_text_message_container);
        // Touching the message area cancels auto-close. Returning false leaves the touch
        // unconsumed, so the text can still scroll.
        textMessageContainer.setOnTouchListener((v, event) -> {
            refreshComposing();
            return false;
        });
        stickerImageView = findViewById(R.id.sticker_container);
        stickerImageView.setStableSize(140);

        voiceMessageContainer = findViewById(R.id.cl_voice_message_container);

        userNameView = findViewById(R.id.tv_user_name);
        senderStatusView = findViewById(R.id.iv_user_status);
        userTimeView = findViewById(R.id.tv_user_time);
        messageView = findViewById(R.id.tv_user_message);
        // Lets a long message scroll inside its TextView instead of being cut off.
        messageView.setMovementMethod(new ScrollingMovementMethod());
        originalMessageView = findViewById(R.id.tv_user_orig_message);
        callButton = findViewById(R.id.fl_call);
        callIconView = findViewById(R.id.iv_ic_call);
        inputEditText = findViewById(R.id.et_input_message);
        // Touching the input cancels auto-close and marks the message read. The touch is not
        // consumed, so the field still takes focus and opens the keyboard.
        inputEditText.setOnTouchListener((view, motionEvent) -> {
            refreshComposing();
            presenter.markMessageRead();
            return false;
        });
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit is passed to the presenter as the whole current text, not as the
                // changed range.
                presenter.onTextChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        inputEditText.clearFocus();
        sendButton = findViewById(R.id.fl_send);

        dividerView = findViewById(R.id.v_translation_divider);

        avatarView = findViewById(R.id.iv_user_avatar);

        flagView = findViewById(R.id.iv_user_flag);

        audioControlToggle = findViewById(R.id.audio_control_icon);
        audioControlToggle.setOnClickListener(v -> {
            refreshComposing();
            presenter.markMessageRead();
            // The toggle's checked state has already flipped when this runs. Checked with a player
            // means resume at the seek bar's percentage. Checked without a player means ask the
            // presenter to open the file first.
            if (audioControlToggle.isChecked()) {
                if (mediaPlayer != null) {
                    // Progress is a percentage. For example, 40 on a 30000 ms clip gives 40 *
                    // 30000 / 100 = 12000 ms. Multiplying before dividing keeps integer division
                    // from truncating to zero.
                    startPlaybackAt(audioSeekBar.getProgress() * mediaPlayer.getDuration() / 100);
                } else {
                    presenter.openFileMessage();
                }
            } else {
                pausePlayback();
            }
        });
        audioSeekBar = findViewById(R.id.audio_track_seek_bar);
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The playback loop in onPrepared calls setProgress with
                // fromUser false, so without this check every tick would seek.
                if (fromUser && mediaPlayer != null) {
                    int startPos = progress * mediaPlayer.getDuration() / 100;
                    mediaPlayer.seekTo(startPos);
                    updateTimeLabel(startPos);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        audioTimeView = findViewById(R.id.audio_track_current_time);
        fileProgress = findViewById(R.id.dp_file_progress);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        forwardButton = findViewById(R.id.fl_forward);
        copyButton = findViewById(R.id.fl_copy);
        deleteButton = findViewById(R.id.fl_delete);
    }

    @Override
    public void setComposingVisible(boolean active) {
        // GONE rather than INVISIBLE, so the input field can take the send button's space when it
        // is hidden.
        sendButton.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showPopUp(User user, String peerId, String fullName, AbstractMessage message, boolean isPrivate) {
        // A previous notification message may have hidden these controls, so each call shows them
        // again before the type branches below decide the layout.
        originalText = null;
        inputEditText.setVisibility(View.VISIBLE);
        callButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        copyButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        if (message instanceof FileMessage) {
            displayText = getResources().getString(R.string.file_message_sent);
            FileMessage fileMessage = (FileMessage) message;
            fileProgress.setProgress(0);
            // Images and voice recordings both show the progress ring and post a DownloadFileInfo
            // on the EventBus. showProgress then moves the ring, and openImage or playAudio finish
            // the display.
            if (MediaType.fromFileName(fileMessage.getFileName()) == MediaType.Image) {
                showImageLayout();
                fileProgress.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new DownloadFileInfo(fileMessage.getPeerId(), fileMessage.getPacketId(), fileMessage.getFilePath(), fileMessage.getFileSize()));
            } else if (fileMessage.getFileName().startsWith("drotr_audio_message_")) {
                showAudioLayout();
                audioControlToggle.setEnabled(false);
                fileProgress.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new DownloadFileInfo(fileMessage.getPeerId(), fileMessage.getPacketId(), fileMessage.getFilePath(), fileMessage.getFileSize()));
            } else {
                // Other file types show only the generic "file sent" string.
                showTextLayout();
            }

        } else if (message instanceof CallMessage) {
            showTextLayout();
            displayText = getResources().getString(R.string.missed_call);
        } else if (message instanceof TextMessage) {
            showTextLayout();
            displayText = message.getTranslatedText();
            originalText = message.getOriginalText();
            fileProgress.setVisibility(View.GONE);
            // insertJoiners takes the other text as its first argument, and its result replaces
            // the second. For incoming messages the translation is rewritten; for outgoing ones
            // the original is.
            if (message.getDirection().equals(AbstractMessage.Direction.Incoming)) {
                displayText = EmojiManager.insertJoiners(originalText, displayText);
            } else {
                originalText = EmojiManager.insertJoiners(displayText, originalText);
            }
        } else if (message instanceof ServiceMessage) {
            showTextLayout();
            displayText = ((ServiceMessage) message).getServiceMessage();
            originalText = null;
            fileProgress.setVisibility(View.GONE);
        } else if (message instanceof LocationMessage) {
            showTextLayout();
            LocationMessage locationMessage = (LocationMessage) message;
            displayText = locationMessage.getAddress();
        } else if (message instanceof StickerMessage) {
            showStickerLayout();
            displayText = "";
            stickerImageView.setSticker(StickerModel.fromMessageModel((StickerMessage) message));
        } else if (message instanceof NotificationMessage) {
            showNotificationLayout();
            NotificationMessage notificationMessage = (NotificationMessage) message;
            // Fallback order is translated title, title, translated body, body, and the first
            // non-null, non-empty one wins. If all four are empty, displayText keeps the previous
            // message's value.
            if (notificationMessage.getTranslatedTitle() != null && !notificationMessage.getTranslatedTitle().isEmpty()) {
                displayText = notificationMessage.getTranslatedTitle();
            } else if (notificationMessage.getTitle() != null && !notificationMessage.getTitle().isEmpty()) {
                displayText = notificationMessage.getTitle();
            } else if (notificationMessage.getTranslatedMessage() != null && !notificationMessage.getTranslatedMessage().isEmpty()) {
                displayText = notificationMessage.getTranslatedMessage();
            } else if (notificationMessage.getMessage() != null && !notificationMessage.getMessage().isEmpty()) {
                displayText = notificationMessage.getMessage();
            }
        } else if (message instanceof SendContactMessage) {
            displayText = getResources().getString(R.string.msg_incoming_contact_title);
            showContactLayout();
            fileProgress.setVisibility(View.GONE);
        }

        userNameView.setText(fullName);
        // The time shown is when the pop-up is filled, not a timestamp taken from the message.
        userTimeView.setText(DateUtils.formatTime(System.currentTimeMillis(), "HH:mm"));

        messageView.setText(EmojiManager.getInstance().replaceEmojis(displayText));

        updateOriginalText(user);

        // Private chats get a dimmed, disabled call button and no flag or status icon. Other chats
        // show them and load the flag from the user's locale.
        if (isPrivate) {
            setCallButtonEnabled(false);
            hideSenderInfo();
        } else {
            setCallButtonEnabled(true);
            showSenderInfo(message);
            loadFlag(user.getLocale());
        }

        ImageLoader.getInstance().loadUserAvatar(peerId, avatarView);
    }

    private void hideSenderInfo() {
        flagView.setVisibility(View.GONE);
        senderStatusView.setVisibility(View.GONE);
    }

    private void showSenderInfo(AbstractMessage message) {
        // Notification messages keep the flag and status hidden, as showNotificationLayout already
        // set them.
        if (!(message instanceof NotificationMessage)) {
            flagView.setVisibility(View.VISIBLE);
            senderStatusView.setVisibility(View.VISIBLE);
        }
    }

    private void setCallButtonEnabled(boolean active) {
        callButton.setEnabled(active);
        if (active) {
            callIconView.setAlpha(1.0f);
        } else {
            callIconView.setAlpha(0.4f);
        }
    }

    /**
     * Every show*Layout method sets all four content views (text, voice, image, sticker), so
     * exactly one is visible whatever the previous message was.
     */
    private void showStickerLayout() {
        textMessageContainer.setVisibility(View.GONE);
        voiceMessageContainer.setVisibility(View.GONE);
        imageMessageView.setVisibility(View.GONE);
        stickerImageView.setVisibility(View.VISIBLE);
    }

    private void showTextLayout() {
        textMessageContainer.setVisibility(View.VISIBLE);
        voiceMessageContainer.setVisibility(View.GONE);
        imageMessageView.setVisibility(View.GONE);
        stickerImageView.setVisibility(View.GONE);
    }

    /**
     * Same as the text layout, except the copy button is also hidden.
     */
    private void showContactLayout() {
        textMessageContainer.setVisibility(View.VISIBLE);
        voiceMessageContainer.setVisibility(View.GONE);
        imageMessageView.setVisibility(View.GONE);
        stickerImageView.setVisibility(View.GONE);
        copyButton.setVisibility(View.GONE);
    }

    private void showAudioLayout() {
        voiceMessageContainer.setVisibility(View.VISIBLE);
        textMessageContainer.setVisibility(View.GONE);
        imageMessageView.setVisibility(View.GONE);
        stickerImageView.setVisibility(View.GONE);
    }

    private void showImageLayout() {
        imageMessageView.setVisibility(View.VISIBLE);
        textMessageContainer.setVisibility(View.GONE);
        voiceMessageContainer.setVisibility(View.GONE);
        stickerImageView.setVisibility(View.GONE);
    }

    /**
     * Leaves only the text area. The reply field, call button and action buttons are all hidden,
     * and the next showPopUp call shows them again.
     */
    private void showNotificationLayout() {
        textMessageContainer.setVisibility(View.VISIBLE);
        voiceMessageContainer.setVisibility(View.GONE);
        imageMessageView.setVisibility(View.GONE);
        stickerImageView.setVisibility(View.GONE);
        flagView.setVisibility(View.GONE);
        senderStatusView.setVisibility(View.GONE);
        inputEditText.setVisibility(View.GONE);
        callButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);
        copyButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
    }

    /**
     * Called from the static showPopUp. The timer handling runs through runOnUiThread. An empty
     * reply field restarts the 10-second auto-close; a draft in progress only cancels it, so the
     * window stays open while the user is typing.
     */
    private void updateMessage(String peerId, AbstractMessage message) {
        presenter.setChat(peerId, message);
        runOnUiThread(() -> {
            if (inputEditText == null || inputEditText.getText().toString().isEmpty()) {
                restartAutoClose(10000);
            } else {
                refreshComposing();
            }
        });
    }

    /**
     * Every click marks the message read first, then dispatches on the view id. Copy uses
     * displayText, so copied text has no emoji images.
     */
    public void onClick(View v) {
        int id = v.getId();
        presenter.markMessageRead();
        switch (id) {
            case R.id.fl_send:
                presenter.sendText(inputEditText.getText().toString());
                break;
            case R.id.iv_popup_close:
                finish();
                break;
            case R.id.iv_popup_expand:
                presenter.openChat();
                break;
            case R.id.fl_forward:
                presenter.forwardMessage();
                break;
            case R.id.fl_copy:
                AppUtils.copyToClipboard(this, displayText);
                break;
            case R.id.fl_delete:
                presenter.requestDelete();
                break;
            case R.id.fl_call:
                presenter.callSender();
                break;
            default:
                break;
        }
    }

    private void updateOriginalText(User user) {
        // The original is shown only when it is non-empty and the user has translation enabled. A
        // null user hides it.
        if (originalText == null || originalText.isEmpty() || user == null || !user.getTranslationEnabled()) {
            dividerView.setVisibility(View.GONE);
            originalMessageView.setVisibility(View.GONE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
            originalMessageView.setVisibility(View.VISIBLE);
            originalMessageView.setText(EmojiManager.getInstance().replaceEmojis(originalText));
        }
    }

    private void loadFlag(String locale) {
        ImageLoader.getInstance().loadFlagIcon(locale, flagView);
    }

    @Override
    public void openChat(String peerId) {
        // Builds a back stack of the main screen and then the chat, so Back from the chat returns
        // to the main screen. The pop-up finishes before the stack starts.
        Intent mainPage = new Intent(this, MainActivity.class);
        Intent chatPage = ChatActivity.createIntent(this, AppPreferences.getCurrentUser(this), peerId);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addNextIntent(mainPage);
        taskStackBuilder.addNextIntent(chatPage);
        finish();
        taskStackBuilder.startActivities();
    }

    @Override
    public void onMessageRead() {
        finish();
    }

    @Override
    public void onSendFailed() {
        Toast.makeText(this, R.string.error_no_network_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void startVoiceCall(User user) {
        finish();
        // The string "voice-webrtc" is passed through unchanged as the outgoing call's type.
        Intent callIntent = CallActivity.createOutgoingIntent(this, AppPreferences.getCurrentUser(this), user, "voice-webrtc");
        startActivity(callIntent);
    }

    @Override
    public void forwardMessage(String packetId) {
        // The contact picker takes a list of message ids, so the single id is wrapped in one.
        ArrayList<String> forwardMessages = new ArrayList<>();
        forwardMessages.add(packetId);
        startActivity(SelectContactsActivity.newMessagesIntent(MessagePopUpActivity.this, forwardMessages));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this window so later messages update it in place, and starts the 10-second
        // auto-close.
        activeInstance = this;
        restartAutoClose(10000);
    }

    @Override
    protected void onPause() {
        // On the lock screen the window keeps the full 10 seconds after losing focus. Otherwise it
        // closes 1 second after being paused, for example when the user switches apps.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            restartAutoClose(10000);
        } else {
            restartAutoClose(1000);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clearing activeInstance makes the next showPopUp start a new activity.
        // removeCallbacksAndMessages stops the 500 ms progress loop started in onPrepared, and
        // releasePlayer frees the audio.
        presenter.detachView();
        activeInstance = null;
        refreshComposing();
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    private void scheduleAutoClose(int delay) {
        // A cancelled Timer cannot schedule again, so each call creates a new one.
        // restartAutoClose cancels the old one first. The task calls finish on the timer's own
        // thread.
        hideTimer = new Timer(); // At this line a new Thread will be created
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, delay);
    }

    @Override
    public void refreshComposing() {
        // Cancel, purge the cancelled task, then null the field to record that nothing is pending.
        // Does nothing when no timer is set.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer.purge();
            hideTimer = null;
        }
    }

    private void restartAutoClose(int delay) {
        refreshComposing();
        scheduleAutoClose(delay);
    }

    @Override
    public void openFile(String filePath) {
        // MediaPlayer.create returns an already prepared player, or null on failure, so onPrepared
        // is called directly instead of waiting for the listener. The start position follows the
        // seek bar; for example, 25 on a 20000 ms clip starts at 5000 ms.
        mediaPlayer = MediaPlayer.create(this, Uri.parse(filePath));
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.seekTo(audioSeekBar.getProgress() * mediaPlayer.getDuration() / 100);
            onPrepared(mediaPlayer);
        }
    }

    /**
     * Stops and releases the player, then nulls the field so the toggle goes back through
     * openFileMessage next time.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void startPlaybackAt(int msec) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
            mediaPlayer.start();
            audioControlToggle.setChecked(true);
        }
    }

    private void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            audioControlToggle.setChecked(false);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Resets the toggle and the seek bar to 0, so the next tap on the toggle starts from the
        // beginning through startPlaybackAt(0).
        audioControlToggle.setChecked(false);
        audioSeekBar.setProgress(0);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts playback, then runs a runnable that re-posts itself on handler every 500 ms.
        // While playing, it copies the position into the seek bar as a percentage and into the
        // time label; for example, 3000 of 12000 ms gives 25.
        mp.start();
        audioControlToggle.setChecked(true);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // This setProgress reaches onProgressChanged with fromUser false, so it does
                    // not seek.
                    audioSeekBar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
                    updateTimeLabel(mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(this, 500);
            }
        });
    }

    public void updateTimeLabel(int progressMilliseconds) {
        audioTimeView.setText(AppUtils.formatDuration(progressMilliseconds));
    }

    public static void showPopUp(Context context, AbstractMessage message, String peerId) {
        AppSettings settings = AppSettings.getInstance();

        // Nothing is shown while the app is in the foreground and no pop-up is open, when peerId
        // is null, when pop-ups are off for this peer, or when auto-reply is on.
        if (DROTRApp.inForeground && activeInstance == null) {
            return;
        }

        if (peerId == null) {
            return;
        }

        if (!settings.isPopupsEnabled(peerId)) {
            return;
        }

        if (settings.isAutoReplyMessages()) {
            return;
        }

        // An open window gets the message in place. Otherwise a new activity starts: NEW_TASK
        // allows starting from a non-activity context, and CLEAR_TASK empties that task first.
        if (activeInstance != null) {
            activeInstance.updateMessage(peerId, message);
        } else {
            Intent popUpActivity = new Intent(context, MessagePopUpActivity.class);
            popUpActivity.putExtra("com.jalranex.droidtranslator.presentation.ui.activities.key_msg", message);
            popUpActivity.putExtra("com.jalranex.droidtranslator.presentation.ui.activities.key_peer_id", peerId);
            popUpActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(popUpActivity);
        }


    }

    @Override
    public void onDeleted() {
        // Also cancels the status-bar notification with this fixed id before showing the toast and
        // closing.
        notificationManager.cancel(1002);
        Toast.makeText(this, getString(R.string.message_was_deleted), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void showProgress(int progress) {
        fileProgress.setProgress(progress);
    }

    @Override
    public void openImage(String filePath) {
        fileProgress.setVisibility(View.GONE);
        ImageLoader.getInstance().loadFileImage(filePath, imageMessageView);
    }

    @Override
    public void playAudio() {
        // Download finished, so the toggle is enabled. mediaPlayer is still null, so the first tap
        // goes through presenter.openFileMessage.
        fileProgress.setVisibility(View.GONE);
        audioControlToggle.setEnabled(true);
    }
}
