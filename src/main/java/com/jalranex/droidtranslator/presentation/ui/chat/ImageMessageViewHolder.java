/*
 * Renders an image message in a chat and drives its download. bind records the message, shows the
 * sender name for incoming group chats, restores progress through onProgress, loads the local file
 * with Glide, and wires up clicks and the sender avatar or status icon. A missing file is fetched
 * by downloadFile, either on tap or when Glide reports a FileNotFoundException. Progress arriving
 * through onProgress updates the donut view and reloads the image once it reaches 1.0. All
 * handlers read the message field, so they act on the last bound message.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.GlideException;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.makeramen.roundedimageview.RoundedImageView;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.ProgressListener;
import com.jalranex.droidtranslator.enums.FileType;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.messaging.DownloadFileInfo;
import com.jalranex.droidtranslator.presentation.ui.activities.PicturesViewActivity_;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.MessageStatusHelper;
import com.jalranex.droidtranslator.util.PermissionChecker;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ImageMessageViewHolder extends MessageViewHolder<FileMessage> implements ProgressListener {

    private static final String TAG = "ad";
    private RoundedImageView imageView;
    private ImageView userIcon;
    private TextView senderNameView;

    private DonutProgress progressView;

    /**
     * The message last passed to bind; onItemTap, downloadFile, the Glide failure handler and
     * onProgress all read it, so onProgress must not be called before bind.
     */
    private FileMessage message;

    Context context;

    private String chatName;
    private String accountLogin;

    public ImageMessageViewHolder(View itemView, String chatName, String accountLogin) {
        super(itemView);
        context = itemView.getContext();
        setDateView((TextView) itemView.findViewById(R.id.image_in_current_day));
        userIcon = (ImageView) itemView.findViewById(R.id.image_in_user_icon);
        imageView = (RoundedImageView) itemView.findViewById(R.id.image_in_image_view);
        progressView = (DonutProgress) itemView.findViewById(R.id.image_in_progress);
        setTimeView((TextView) itemView.findViewById(R.id.image_in_text_send_date_tv));
        setSelectButton((ToggleButton) itemView.findViewById(R.id.chat_item_checked_toggle));
        imageView.setOnTouchListener(getTouchListener());
        senderNameView = (TextView) itemView.findViewById(R.id.sender_name);
        this.chatName = chatName;
        this.accountLogin = accountLogin;
    }

    @Override
    public void bind(FileMessage message, User contact) {

        this.message = message;
        if (this.message.getDirection() == AbstractMessage.Direction.Incoming) {
            // Names are shown only for incoming messages whose peer id starts with group_; for
            // outgoing messages the view's visibility is left unchanged.
            if (this.message.getPeerId().startsWith("group_")) {
                senderNameView.setText(contact.getName());
                senderNameView.setVisibility(View.VISIBLE);
            } else {
                senderNameView.setVisibility(View.GONE);
            }
        }
        updateDateHeader(this.message);
        setTimeText(this.message, getTimeView());
        setGestureListener(new MessageGestureListener(this.message));
        // Replays the stored progress and state so a recycled view shows the right indicator; if
        // the stored progress is already 1.0 or more, this also starts one image load before the
        // one below.
        onProgress(this.message.getProgress(), this.message.getState());

        loadImage();

        bindSender(contact);
        updateSelectButton(this.message);
        setClickListeners(this.message);
    }

    private void setClickListeners(FileMessage message) {
        itemView.setOnLongClickListener(v -> {
            if (getEventListener() != null) {
                getEventListener().onLongClick(message, getLayoutPosition());
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        });

        itemView.setOnClickListener(v -> {
            if (getEventListener() != null) {
                getEventListener().onClick(message, getLayoutPosition());
            }
        });
    }

    @Override
    protected void onItemTap() {
        // When the file is present, a tap opens the picture viewer with account, peer, packet id
        // and chat name extras; otherwise it starts the download.
        if (FileType.resolver.exists(message.getFilePath())) {
            Intent intent = new Intent(context, PicturesViewActivity_.class);
            intent.putExtra("ACCOUNT_LOGIN_KEY", accountLogin);
            intent.putExtra("PEER_LOGIN_KEY", message.getPeerId());
            intent.putExtra("FILE_ID_KEY", message.getPacketId());
            intent.putExtra("CHAT_NAME_KEY", chatName);
            context.startActivity(intent);
        } else {
            downloadFile();
        }
        super.onItemTap();
    }

    @Override
    protected int getStateIcon(int state) {
        return MessageStatusHelper.getStatusIconForType(state, "image");
    }

    @Override
    protected void onItemLongPress() {
        super.onItemLongPress();
        if (getStateListener() != null) {
            getStateListener().onMessageClick(message);
        }
    }

    private void loadImage() {
        // Disk caching is off, so the file is read again on each load and a just-downloaded file
        // can replace the placeholder.
        Glide.with(itemView.getContext())
                .load("file://" + message.getFilePath())
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(R.drawable.placeholder_chat_item_image)
                        .placeholder(R.drawable.placeholder_chat_item_image)
                )
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean
                            isFirstResource) {
                        int state = message.getState();
                        // A missing local file of an incoming image triggers a download
                        if (hasFileNotFound(e)
                                && message.getDirection() ==
                                AbstractMessage.Direction.Incoming
                                && state != 4
                                && state != 5) {
                            downloadFile();
                            // Returning true tells Glide the failure is handled, so the target
                            // keeps the placeholder instead of the error drawable. State 4 is the
                            // one downloadFile sets, so no second download starts while it holds.
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                     DataSource dataSource, boolean isFirstResource) {
                        // The drawable is set directly, and returning false lets Glide also
                        // deliver it to the target as usual.
                        imageView.setImageDrawable(resource);
                        return false;
                    }
                })
                .into(imageView);
        // Corners are rounded by 3 dp converted to pixels.
        imageView.setCornerRadius(AppUtils.dpToPx(3, itemView.getContext()));
        imageView.setVisibility(View.VISIBLE);
    }

    private boolean hasFileNotFound(GlideException e) {
        List<Throwable> causes = collectCauses(e);
        // A null or cause-less exception gives an empty list, which counts as not a missing file.
        if (causes.isEmpty()) {
            return false;
        }
        for (Throwable t : causes) {
            if (t instanceof FileNotFoundException) {
                return true;
            }
        }
        return false;
    }

    // Flattens the causes of nested GlideExceptions into one list
    private List<Throwable> collectCauses(GlideException e) {
        // Example: an exception whose causes are a GlideException wrapping a
        // FileNotFoundException, plus an IOException, yields a list of the FileNotFoundException
        // and the IOException.
        List<Throwable> causes = new ArrayList<>();
        if (e == null) {
            return causes;
        }
        if (e.getCauses() == null) {
            return causes;
        }
        if (e.getCauses().isEmpty()) {
            return causes;
        }
        for (Throwable t : e.getCauses()) {
            if (t instanceof GlideException) {
                causes.addAll(collectCauses((GlideException) t));
            } else {
                causes.add(t);
            }
        }
        return causes;
    }


    private void bindSender(User sender) {
        setContact(sender);

        if (message.getDirection() == AbstractMessage.Direction.Incoming) {
            ImageLoader.getInstance().loadUserAvatar(
                    message.getSender(), userIcon);
            userIcon.setOnClickListener(v -> {
                invokeContactCallback();
            });
        } else {
            // For outgoing messages the same avatar slot becomes the status icon.
            setStatusIcon(userIcon);
            updateState(message.getState());

        }
    }


    private void downloadFile() {
        // Without storage write permission nothing happens: the state, the progress view and the
        // event all stay untouched.
        if (PermissionChecker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // State 4 makes onProgress show the donut and keeps the Glide failure handler from
            // downloading again.
            message.setState(4);
            progressView.setProgress(0);
            progressView.setVisibility(View.VISIBLE);
            // Posts the peer, packet id, target path and size as a DownloadFileInfo event on the
            // default EventBus.
            EventBus.getDefault().post(new DownloadFileInfo(message.getPeerId(),
                    message.getPacketId(),
                    message.getFilePath(),
                    message.getFileSize()));
        }
    }


    @Override
    public void onProgress(double progress, int state) {
        message.setProgress(progress);
        message.setState(state);
        // The donut shows during state 4, or for an outgoing message in state 0 with progress
        // strictly between 0 and 1. For example, progress 0.37 in state 4 displays 37.
        if (state == 4
                || (state == 0 && message.getDirection() == AbstractMessage.Direction.Outgoing
                && progress < 1.0 && progress > 0.0)) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setProgress((int) (100 * progress));
        } else {
            // INVISIBLE keeps the view's space; the status icon is refreshed only at exactly 0.0
            // or 1.0, not for values in between.
            progressView.setVisibility(View.INVISIBLE);
            if (progress == 0.0 || progress == 1.0) {
                updateState(message.getState());
            }
        }
        // Any progress at or above 1.0 reloads the image so the finished file replaces the
        // placeholder.
        if (progress >= 1.0) {
            loadImage();
        }

    }

}
