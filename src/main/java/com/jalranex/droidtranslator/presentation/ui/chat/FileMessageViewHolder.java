/*
 * Renders a file message bubble and follows its transfer. bind stores the message, then runs
 * onProgress with the stored progress and state to choose between the download button, the
 * percentage ring, the state icon and a video preview. onProgress also serves as the
 * ProgressListener callback and writes progress and state back into the FileMessage before
 * updating views, so later taps read the updated values. A tap opens the file when its state
 * allows, or posts a DownloadFileInfo event on the default EventBus when the file is missing; the
 * download button posts the same event.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.makeramen.roundedimageview.RoundedImageView;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.ProgressListener;
import com.jalranex.droidtranslator.enums.FileType;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.messaging.DownloadFileInfo;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.MessageStatusHelper;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.PermissionChecker;

import org.greenrobot.eventbus.EventBus;

public class FileMessageViewHolder extends MessageViewHolder<FileMessage> implements ProgressListener {
    private final FrameLayout container;
    private ImageView downloadButton;
    private DonutProgress progress;
    private ImageView fileTypeIcon;
    private TextView description;
    private FileMessage message;
    private ImageView userIcon;
    private TextView senderName;
    private RelativeLayout previewContainer;
    private RoundedImageView preview;
    private TextView duration;

    public FileMessageViewHolder(View itemView) {
        super(itemView);
        setStatusIcon(itemView.findViewById(R.id.file_in_state_indicator));
        userIcon = itemView.findViewById(R.id.file_in_user_icon);
        fileTypeIcon = itemView.findViewById(R.id.file_in_file_type_icon);
        progress = itemView.findViewById(R.id.file_in_progress);
        description = itemView.findViewById(R.id.file_in_description);
        downloadButton = itemView.findViewById(R.id.file_download_button);
        container = itemView.findViewById(R.id.file_in_container);
        setDateView(itemView.findViewById(R.id.file_in_current_day));
        senderName = itemView.findViewById(R.id.sender_name);
        previewContainer = itemView.findViewById(R.id.fl_preview_container);
        preview = itemView.findViewById(R.id.iv_preview);
        duration = itemView.findViewById(R.id.tv_duration);
        setSelectButton(itemView.findViewById(R.id.chat_item_checked_toggle));
        setTimeView(itemView.findViewById(R.id.file_in_text_send_date_tv));
        container.setOnTouchListener(getTouchListener());
        description.setOnTouchListener(getTouchListener());
        preview.setCornerRadius(AppUtils.dpToPx(9, itemView.getContext()));
    }

    @Override
    public void bind(FileMessage message, User contact) {
        // Must be set before onProgress and the other helpers, because they read the message field
        // rather than the parameter.
        this.message = message;

        if (this.message.getDirection()== AbstractMessage.Direction.Incoming) {
            // A peer id starting with "group_" marks a group chat, and only then is the sender's
            // name shown on an incoming message.
            if (this.message.getPeerId().startsWith("group_")) {
                senderName.setText(contact.getName());
                senderName.setVisibility(View.VISIBLE);
            } else
                senderName.setVisibility(View.GONE);
        }

        updateDateHeader(this.message);

        onProgress(message.getProgress(), message.getState());
        setTimeText(this.message, getTimeView());
        setGestureListener(new MessageGestureListener(this.message));
        loadSender(contact);
        bindClickListeners(this.message);
        updateSelectVisibility(this.message);

        // When the message has no extension, the icon keeps whatever the view already showed.
        if (message.getExtension() != null)
            fileTypeIcon.setImageResource(message.getExtension().getIconRes());

        // The description has two lines: the file name, then its formatted size.
        description.setText(String.format("%s\n%s", message.getFileName(), AppUtils.formatFileSize(message.getFileSize())));
        bindDownloadClick();
        applyTextSize(this.message);
    }

    private void loadSender(User user) {
        setContact(user);

        // Incoming messages show the sender's avatar, which opens the contact callback. Outgoing
        // messages hide it and show the delivery state through updateState.
        if (message.getDirection() == AbstractMessage.Direction.Incoming) {
            ImageLoader.getInstance().loadUserAvatar(user.getUserId(),userIcon);
            userIcon.setOnClickListener(v -> invokeContactCallback());
        } else {
            userIcon.setVisibility(View.GONE);
            updateState(message.getState());
        }
    }

    protected void applyTextSize(FileMessage item) {
        // A size of -1 leaves the layout's text size unchanged.
        if (item.getTextSize() != -1)
            description.setTextSize(item.getTextSize());
    }

    @Override
    protected void onItemTap() {
        super.onItemTap();

        // Write-storage permission is required before either downloading or opening a file.
        if (!PermissionChecker.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            Toast.makeText(itemView.getContext(), R.string.no_permission_storage, Toast.LENGTH_LONG).show();
            return;
        }

        // A type 2 message whose file is missing starts a download. Otherwise the file opens when
        // the state is above 1, or when the state is 1 and either progress has reached 1 or the
        // message is outgoing. Any other case does nothing beyond the superclass tap.
        if (!FileType.resolver.fileExists(message.getFilePath()) && message.getType() == 2) {
            showDownloadState(true);
            requestDownload();
        } else {
            if (message.getState() > 1)
                message.getExtension().open(itemView, message.getFilePath());
            else if (message.getState() == 1 &&
                      (message.getProgress() >= 1 ||
                       message.getDirection() == AbstractMessage.Direction.Outgoing))
                message.getExtension().open(itemView, message.getFilePath());
        }
    }

    @Override
    protected int getStateIcon(int state) {
        return MessageStatusHelper.getStatusIconForType(state, "file");
    }

    @Override
    protected void onItemLongPress() {
        super.onItemLongPress();
        if (getStateListener() != null) getStateListener().onMessageClick(message);
    }

    @Override
    public void onProgress(double progressIndicator, int state) {
        message.setProgress(progressIndicator);
        message.setState(state);

        // The download button is shown only for incoming messages in state 2 or 3 whose file is
        // not present locally.
        if ((state == 2 || state == 3)
                && (message.getDirection() == AbstractMessage.Direction.Incoming) &&
                !FileType.resolver.fileExists(message.getFilePath()))
            downloadButton.setVisibility(View.VISIBLE);
        else
            downloadButton.setVisibility(View.GONE);

        // The ring shows for state 4, or for an outgoing message in state 0 with progress strictly
        // between 0 and 1. The value is truncated: 0.456 becomes 45 and "45%".
        if (state == 4 ||
                ((state == 0) && (message.getDirection() == AbstractMessage.Direction.Outgoing) &&
                        (progressIndicator < 1) && (progressIndicator > 0))) {
            showDownloadState(true);
            int downloadProgress = (int) (progressIndicator * 100);
            progress.setProgress(downloadProgress);
            progress.setText(downloadProgress + "%");
            if (message.getDirection() != AbstractMessage.Direction.Outgoing) {
                setPreviewVisible(false);
            }
        } else {
            progress.setVisibility(View.GONE);
            // Progress strictly between 0 and 1 outside those states hides the ring but leaves the
            // state icon and preview as they were.
            if (progressIndicator == 0 || progressIndicator == 1) {
                updateState(message.getState());
                if (isVideoPlayable(state)) {
                    String path = message.getFilePath();
                    setPreviewVisible(true);
                    ImageLoader.getInstance().loadVideoPreview(path, preview);
                    // The duration is read asynchronously, and the subscription is kept in
                    // getDisposables. A null result leaves the duration view unchanged, while zero
                    // or a negative value hides it.
                    getDisposables().add(AppUtils.getMediaDurationAsync(path)
                            .subscribe(millis -> {
                                if (millis != null) {
                                    if (millis > 0) {
                                        String stringDuration = AppUtils.formatDuration(millis);
                                        duration.setVisibility(View.VISIBLE);
                                        duration.setText(stringDuration);
                                    } else
                                        duration.setVisibility(View.GONE);
                                }
                            }, Throwable::printStackTrace));
                } else
                    setPreviewVisible(false);
            }
        }
    }

    /**
     * A preview needs a local video: the message is outgoing, in state 5, or has an existing file,
     * and its extension must be FileType.VIDEO.
     */
    private boolean isVideoPlayable(int state) {
        return (message.getDirection() == AbstractMessage.Direction.Outgoing ||
                state == 5 ||
                FileType.resolver.fileExists(message.getFilePath())) &&
                message.getExtension().equals(FileType.VIDEO);
    }

    /**
     * The preview replaces the description and type icon, so exactly one of the two is visible.
     */
    private void setPreviewVisible(boolean visible) {
        if (description == null ||
                fileTypeIcon == null ||
                previewContainer == null)
            return;

        description.setVisibility(visible ? View.GONE : View.VISIBLE);
        fileTypeIcon.setVisibility(visible ? View.GONE : View.VISIBLE);
        previewContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void bindDownloadClick() {
        downloadButton.setOnClickListener((v) -> {
            showDownloadState(true);
            requestDownload();
        });
    }

    private void showDownloadState(boolean busy) {
        downloadButton.setVisibility(busy ? View.GONE : View.VISIBLE);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * The event carries the peer id, packet id, target path and size, so a subscriber on the
     * default EventBus can fetch the file and report back through onProgress.
     */
    private void requestDownload() {
        DownloadFileInfo args = new DownloadFileInfo(
                message.getPeerId(), message.getPacketId(), message.getFilePath(), message.getFileSize());
        EventBus.getDefault().post(args);
    }
}
