/*
 * Shows a sticker message in a chat row. The constructor fixes the sticker view at a stable size
 * of 140 and gives the date, time, status and select views to the base holder. bind stores the
 * message, shows the sender name for incoming group messages, then sets the date header, the
 * sender avatar or delivery state, the time text and the sticker built by
 * StickerModel.fromChatInfo. Touches on the sticker go to the base holder's touch listener, and
 * long press and click report the stored message to the listeners.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.StickerMessage;
import com.jalranex.droidtranslator.model.StickerModel;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.ui.controls.StickerImageView;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.MessageStatusHelper;

public class StickerViewHolder extends MessageViewHolder<StickerMessage> {

    private StickerImageView stickerView;
    private ImageView userIcon;
    private TextView senderName;

    /**
     * The message from the latest bind, read by bindSender, the click lambdas and onItemLongPress.
     */
    private StickerMessage message;

    public StickerViewHolder(View itemView) {
        super(itemView);
        setStatusIcon((ImageView) itemView.findViewById(R.id.state_indicator));
        userIcon = itemView.findViewById(R.id.user_icon);
        stickerView = itemView.findViewById(R.id.sticker_container);
        stickerView.setStableSize(140);
        setDateView((TextView) itemView.findViewById(R.id.sticker_current_day));
        setTimeView((TextView) itemView.findViewById(R.id.sticker_text_send_date_tv));
        setSelectButton((ToggleButton) itemView.findViewById(R.id.chat_item_checked_toggle));
        senderName = itemView.findViewById(R.id.sender_name);
    }

    @Override
    public void bind(StickerMessage message, User user) {
        this.message = message;

        if (this.message.getDirection() == AbstractMessage.Direction.Incoming) {
            // A "group_" peer id prefix marks a group chat, the only case where the sender's name
            // is shown.
            if (this.message.getPeerId().startsWith("group_")) {
                senderName.setText(user.getName());
                senderName.setVisibility(View.VISIBLE);
            } else {
                senderName.setVisibility(View.GONE);
            }
        }

        updateDateHeader(this.message);
        bindSender(user);

        setTimeText(this.message, getTimeView());
        // The sticker model is rebuilt from the message on every bind, replacing whatever a
        // recycled view held.
        stickerView.setSticker(StickerModel.fromChatInfo(message));
        stickerView.setOnTouchListener(getTouchListener());
        setupClickListeners();

        updateSelectButton(this.message);
        setGestureListener(new MessageGestureListener(this.message));
    }

    /**
     * Incoming rows load the sender avatar and make it open the contact; outgoing rows only update
     * the delivery-state icon.
     */
    private void bindSender(User user) {
        setContact(user);
        if (message.getDirection() == AbstractMessage.Direction.Incoming) {
            ImageLoader.getInstance().loadUserAvatar(user.getUserId(), userIcon);
            userIcon.setOnClickListener(view -> invokeContactCallback());
        } else {
            updateState(message.getState());
        }
    }

    /**
     * A long press is reported to the state listener as onMessageClick for the stored message.
     */
    @Override
    protected void onItemLongPress() {
        super.onItemLongPress();
        if (getStateListener() != null) {
            getStateListener().onMessageClick(message);
        }
    }

    private void setupClickListeners() {
        itemView.setOnLongClickListener(v -> {
            if (getEventListener() != null) {
                getEventListener().onLongClick(message, getPosition());
            }
            return true;
        });
        itemView.setOnClickListener(v -> {
            if (getEventListener() != null) {
                getEventListener().onClick(message, getPosition());
            }
        });
    }

    @Override
    protected int getStateIcon(int state) {
        // Stickers use their own delivery-state icon set, selected by the "sticker" type.
        return MessageStatusHelper.getStatusIconForType(state, "sticker");
    }
}
