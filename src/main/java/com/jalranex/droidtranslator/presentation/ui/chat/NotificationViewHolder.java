/*
 * Renders a notification-style chat message: an optional header link, picture, title, body and
 * call-to-action button, each hidden when its data is empty so a recycled row does not keep
 * earlier content. bind stores the message and user, picks original or translated texts through
 * resolveTexts, then shows or hides each view in turn. Header and button clicks open their URLs in
 * a Custom Tab through openUrl. The picture loads asynchronously and becomes visible only when the
 * load succeeds. Selection state, time text, gesture and click listeners are wired at the end of
 * bind, as in the other message holders.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.content.Context;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.NotificationMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.util.ImageLoader;

public class NotificationViewHolder extends MessageViewHolder<NotificationMessage> {

    private ImageView avatar;
    private TextView headerView;
    private ImageView pictureView;
    private TextView titleView;
    private TextView messageView;
    private Button buttonView;
    private ImageView shadowView;
    private RelativeLayout originalBox;
    private TextView senderName;

    /**
     * Message and user from the latest bind; the click lambdas and resolveTexts read these fields
     * rather than bind's parameters.
     */
    private NotificationMessage notification;
    private User user;

    /**
     * Filled by resolveTexts during bind and read right after it to set the title and body views.
     */
    private String titleText;
    private String messageText;

    public NotificationViewHolder(final View itemView) {
        super(itemView);

        avatar = itemView.findViewById(R.id.in_notification_user_icon);
        headerView = itemView.findViewById(R.id.tv_link_header);
        pictureView = itemView.findViewById(R.id.iv_picture);
        titleView = itemView.findViewById(R.id.tv_title);
        messageView = itemView.findViewById(R.id.in_text_translated_mess);
        buttonView = itemView.findViewById(R.id.btn_main);
        shadowView = itemView.findViewById(R.id.iv_shadow);
        setSelectButton((ToggleButton) itemView.findViewById(R.id.chat_item_checked_toggle));
        setDateView((TextView) itemView.findViewById(R.id.in_text_current_day));
        setTimeView((TextView) itemView.findViewById(R.id.in_text_send_time_tv));
        originalBox = itemView.findViewById(R.id.in_notif_original_mess_box);
        senderName = itemView.findViewById(R.id.sender_name);


    }

    @Override
    protected int getStateIcon(int state) {
        // Every state maps to 0 here, and the constructor never registers a status icon view.
        return 0;
    }

    @Override
    public void bind(NotificationMessage message, User user) {

        notification = message;
        this.user = user;
        updateDateHeader(notification);
        if (notification == null) {
            return;
        }
        // Sender name is only shown for incoming group messages
        if (notification.getDirection() == AbstractMessage.Direction.Incoming) {
            // Here the user is checked for null, so a group notification without a user just hides
            // the sender name.
            if (notification.getPeerId().startsWith("group_") && user != null) {
                senderName.setText(user.getName());
                senderName.setVisibility(View.VISIBLE);
            } else {
                senderName.setVisibility(View.GONE);
            }
        }

        if (TextUtils.isEmpty(notification.getHeaderUrl())) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
            headerView.setText(notification.getHeaderUrl());
            // The URL is read from the notification field when clicked, so it matches the message
            // bound at that moment.
            headerView.setOnClickListener(v -> {
                openUrl(notification.getHeaderUrl(), headerView.getContext());
            });

        }

        // Must run before the two visibility checks below, which read titleText and messageText.
        resolveTexts();

        if (TextUtils.isEmpty(messageText)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(messageText);
        }

        if (TextUtils.isEmpty(titleText)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(titleText);

        }

        // Hidden before loading so a recycled row does not show the previous picture; the callback
        // reveals it only on success and keeps it hidden on error.
        pictureView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(notification.getImageUrl())) {
            Picasso.get().load(notification.getImageUrl()).into(pictureView, new Callback() {
                @Override
                public void onSuccess() {
                    pictureView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(Exception e) {
                    pictureView.setVisibility(View.GONE);
                }
            });
        } else {
            // Cancels any load still pending from an earlier bind of this view, so an old picture
            // cannot arrive after the row was rebound without one.
            Picasso.get().cancelRequest(pictureView);
            pictureView.setVisibility(View.GONE);
        }

        // The button and its shadow appear only when both a title and a URL exist; if either is
        // missing both are hidden.
        if (!TextUtils.isEmpty(notification.getBtnTitle()) && !TextUtils.isEmpty(notification.getBtnUrl())) {
            buttonView.setVisibility(View.VISIBLE);
            shadowView.setVisibility(View.VISIBLE);
            buttonView.setText(notification.getBtnTitle());
            buttonView.setOnClickListener(v -> {
                openUrl(notification.getBtnUrl(), buttonView.getContext());
            });
        } else {
            buttonView.setVisibility(View.GONE);
            shadowView.setVisibility(View.GONE);
        }

        // The avatar and contact are updated only for a user with a non-empty id.
        if (this.user != null && !this.user.getUserId().isEmpty()) {
            ImageLoader.getInstance().loadUserAvatar(user.getUserId(), avatar);
            setContact(this.user);
        }

        updateSelectButton(notification);
        setTimeText(notification, getTimeView());
        setGestureListener(new MessageGestureListener(notification));
        setupClickListeners();
        originalBox.setOnTouchListener(getTouchListener());

    }

    @Override
    protected void onItemLongPress() {
        super.onItemLongPress();
        if (getStateListener() != null) {
            getStateListener().onMessageClick(notification);
        }
    }
    /**
     * Opens the URL in a Chrome Custom Tab; an empty URL or a null context is ignored.
     */
    private void openUrl(String url, Context context) {
        if (TextUtils.isEmpty(url) || context == null) return;
        new CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url));


    }

    private void setupClickListeners() {
        itemView.setOnLongClickListener(v -> {
            if (getEventListener() != null) {
                getEventListener().onLongClick(notification, getPosition());
            }
            return true;
        });
        itemView.setOnClickListener(v -> {
            if (getEventListener() != null) {
                getEventListener().onClick(notification, getPosition());
            }
        });

    }

    /**
     * The original is used only when the message asks for originals and that original is
     * non-empty; otherwise the translation is taken, even when empty. Example: originals shown,
     * title "" and translated title "Hi" give titleText "Hi", so the title view stays visible.
     */
    private void resolveTexts() {
        if (notification.isNotifIsOriginalShown() && !TextUtils.isEmpty(notification.getTitle())) {
            titleText = notification.getTitle();
        } else {
            titleText = notification.getTranslatedTitle();
        }

        if (notification.isNotifIsOriginalShown() && !TextUtils.isEmpty(notification.getMessage())) {
            messageText = notification.getMessage();
        } else {
            messageText = notification.getTranslatedMessage();
        }
    }
}
