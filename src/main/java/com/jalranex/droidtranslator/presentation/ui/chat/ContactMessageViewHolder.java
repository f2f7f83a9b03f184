/*
 * Binds a shared-contact chat message into a list row. The constructor looks up the child views
 * once and hands the date, time, select toggle and status icon to the base holder, and bind fills
 * them for each message. bind stores the message in a field first, because bindSender, the click
 * lambdas and the gesture overrides read that field rather than a parameter. Direction sets the
 * layout: incoming rows show the sender's avatar and, in group chats, the sender's name, while
 * outgoing rows hide the avatar and show a delivery-state icon.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.SendContactMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.MessageStatusHelper;

public class ContactMessageViewHolder extends MessageViewHolder<SendContactMessage> {
    private ImageView avatar;
    private TextView nameView;
    private TextView dataView;
    private RelativeLayout containerBox;
    private ImageView userIcon;
    private TextView senderName;

    /**
     * The message from the latest bind; listeners read this field when they fire, so a recycled
     * row acts on whatever message it currently shows.
     */
    private SendContactMessage contactMessage;

    public ContactMessageViewHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.avatar);
        nameView = itemView.findViewById(R.id.tv_name);
        dataView = itemView.findViewById(R.id.tv_data);
        setDateView((TextView) itemView.findViewById(R.id.in_text_current_day));
        setTimeView((TextView) itemView.findViewById(R.id.in_text_send_date_tv));
        containerBox = itemView.findViewById(R.id.in_text_original_mess_box);
        setSelectButton((ToggleButton) itemView.findViewById(R.id.chat_item_checked_toggle));
        setStatusIcon((ImageView) itemView.findViewById(R.id.in_text_state_indicator));
        userIcon = itemView.findViewById(R.id.in_text_user_icon);
        senderName = itemView.findViewById(R.id.sender_name);
    }

    @Override
    protected int getStateIcon(int state) {
        // Contact rows use the same delivery-state icon set as text messages.
        return MessageStatusHelper.getStatusIconForType(state, "text");
    }


    @Override
    public void bind(SendContactMessage message, User user) {
        contactMessage = message;

        updateDateHeader(message);

        bindSender(user);

        if (contactMessage == null) return;

        if (contactMessage.getDirection() == AbstractMessage.Direction.Incoming) {
            // Group conversations are recognised only by the "group_" prefix of the peer id;
            // outgoing rows leave the sender name's visibility as it was.
            if (contactMessage.getPeerId().startsWith("group_")) {
                senderName.setText(user.getName());
                senderName.setVisibility(View.VISIBLE);
            } else {
                senderName.setVisibility(View.GONE);
            }
        }

        // Phones and e-mails of the shared contact, one per line
        if ((contactMessage.getPhones() == null || contactMessage.getPhones().isEmpty())
                && (contactMessage.getEmails() == null || contactMessage.getEmails().isEmpty())) {
            dataView.setVisibility(View.GONE);
        } else {
            dataView.setVisibility(View.VISIBLE);
            // Example: phones [a, b] and emails [c] give "a\nb\nc\n", so the text always ends with
            // a line break.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; contactMessage.getPhones() != null && i < contactMessage.getPhones().size(); i++) {
                builder.append(contactMessage.getPhones().get(i));
                builder.append("\n");
            }
            for (int i = 0; contactMessage.getEmails() != null && i < contactMessage.getEmails().size(); i++) {
                builder.append(contactMessage.getEmails().get(i));
                builder.append("\n");
            }
            dataView.setText(builder.toString());
        }

        nameView.setText(contactMessage.getName());
        // The avatar is loaded by the shared contact's JID rather than the sender's id, so it
        // pictures the person being shared.
        ImageLoader.getInstance().loadUserAvatar(contactMessage.getContactJid(), avatar);

        updateSelectButton(message);
        setTimeText(message, getTimeView());

        // A new gesture listener is built on each bind so gestures are reported for the message
        // now shown, not one from before recycling.
        setGestureListener(new MessageGestureListener(message));
        setupClickListeners();
        containerBox.setOnTouchListener(getTouchListener());

    }

    @Override
    protected void onItemLongPress() {
        // A long press is forwarded to the state listener as onMessageClick, while a tap on an
        // incoming row goes out as onMessageLongClick in onItemTap.
        super.onItemLongPress();
        if (getStateListener() != null) {
            getStateListener().onMessageClick(contactMessage);
        }
    }

    private void setupClickListeners() {
        // Returning true consumes the long click, so the plain click listener does not also fire
        // for it.
        itemView.setOnLongClickListener(v -> {
            if (getEventListener() != null) {
                getEventListener().onLongClick(contactMessage, getPosition());
            }
            return true;
        });
        itemView.setOnClickListener(v -> {
            if (getEventListener() != null) {
                getEventListener().onClick(contactMessage, getPosition());
            }
        });

    }
    /**
     * Registers the sender with the base holder; incoming rows then load the sender's avatar and
     * make it open the contact, outgoing rows hide it and show the delivery state.
     */
    private void bindSender(User user) {
        setContact(user);
        if (contactMessage.getDirection() == AbstractMessage.Direction.Incoming) {
            ImageLoader.getInstance().loadUserAvatar(user.getUserId(), userIcon);
            userIcon.setOnClickListener(view -> invokeContactCallback());
        } else {
            userIcon.setVisibility(View.GONE);
            updateState(contactMessage.getState());
        }
    }

    @Override
    protected void onItemTap() {
        // Only incoming rows react to a single tap; taps on outgoing rows do nothing.
        if (contactMessage.getDirection() == AbstractMessage.Direction.Incoming) {
            getStateListener().onMessageLongClick(contactMessage);
        }
    }
}
