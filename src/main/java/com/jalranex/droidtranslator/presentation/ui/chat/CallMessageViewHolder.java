/*
 * Renders a call-log entry in the chat. The text is chosen from the call's direction and state,
 * with a minutes:seconds duration appended for calls that were not missed or rejected. Incoming
 * rows get the sender name in group chats, plus an avatar that opens the contact. Taps and long
 * presses go to the base event listener with the layout position. A long press also reports the
 * message through the state listener.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.CallMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.MessageStatusHelper;

public class CallMessageViewHolder extends MessageViewHolder<CallMessage> {

    private ImageView icon;
    private CallMessage callMessage;
    private final TextView messageText;
    private TextView senderName;

    public CallMessageViewHolder(View v) {
        super(v);

        icon = (ImageView) v.findViewById(R.id.call_in_user_icon);

        setDateView((TextView) v.findViewById(R.id.call_in_current_day));

        setSelectButton((ToggleButton) v.findViewById(R.id.chat_item_checked_toggle));

        setTimeView((TextView) v.findViewById(R.id.call_in_text_send_date_tv));

        View container = v.findViewById(R.id.call_in_container);
        container.setOnTouchListener(getTouchListener());

        messageText = (TextView) v.findViewById(R.id.call_in_message);
        // The text view gets the same touch listener as the container, so gestures that start on
        // the text also reach the base gesture handling.
        messageText.setOnTouchListener(getTouchListener());

        senderName = (TextView) v.findViewById(R.id.sender_name);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void bind(CallMessage message, User contact) {
        callMessage = message;

        if (callMessage.getDirection() == AbstractMessage.Direction.Incoming) {
            // Only peers with the "group_" prefix show a sender name.
            if (callMessage.getPeerId().startsWith("group_")) {
                senderName.setText(contact.getName());
                senderName.setVisibility(View.VISIBLE);
            } else {
                senderName.setVisibility(View.GONE);
            }
        }

        updateDateHeader(callMessage);

        setTimeText(callMessage, getTimeView());

        // Formatted below as minutes and seconds with /60 and %60, so 125 becomes " (02:05)". %02d
        // only pads, so 6000 gives " (100:00)".
        long duration = callMessage.getCallDuration();

        if(callMessage.getDirection() == AbstractMessage.Direction.Incoming) {
            // Incoming calls that are Calling or Missed both read as missed, Rejected gets its own
            // text, and any other state shows the incoming text with a duration.
            if (callMessage.getState() == CallMessage.CallState.Calling.value() ||
                    callMessage.getState() == CallMessage.CallState.Missed.value()) {
                messageText.setText(R.string.missed_call);
            } else if (callMessage.getState() == CallMessage.CallState.Rejected.value()) {
                messageText.setText(R.string.rejected_call);
            }  else {
                String text = messageText.getResources().getString(R.string.incoming_call) + String.format(" (%02d:%02d)", (duration / 60), (duration % 60));
                messageText.setText(text);
            }
        } else {
            // Outgoing calls have only two forms: missed, or outgoing with a duration.
            if (callMessage.getState() == CallMessage.CallState.Missed.value()) {
                messageText.setText(R.string.missed_call_from);
            } else {
                String text = messageText.getResources().getString(R.string.outgoing_call) + String.format(" (%02d:%02d)", (duration / 60), (duration % 60));
                messageText.setText(text);
            }
        }

        if(this.callMessage.getDirection() == AbstractMessage.Direction.Incoming) {
            bindSender(contact);
        }

        setGestureListener(new MessageGestureListener(callMessage));

        setupClickListeners();

        updateSelectButton(callMessage);

        applyTextSize(callMessage);
    }

    protected void applyTextSize(CallMessage message) {
        // A size of -1 keeps the layout's text size.
        if (message.getTextSize() != -1)
            messageText.setTextSize(message.getTextSize());
    }

    @Override
    protected int getStateIcon(int state) {
        // The status icon is picked by the helper under the "call" key.
        return MessageStatusHelper.getStatusIconForType(state, "call");
    }

    @Override
    protected void onItemLongPress() {
        super.onItemLongPress();

        if (getStateListener() != null) {
            getStateListener().onMessageClick(callMessage);
        }
    }

    private void bindSender(User contact) {
        setContact(contact);
        if (callMessage.getDirection() == AbstractMessage.Direction.Incoming) {
            ImageLoader.getInstance().loadUserAvatar(contact.getUserId(), icon);
            icon.setOnClickListener(view -> invokeContactCallback());
        }
    }

    private void setupClickListeners() {
        // Returning true consumes the long press, so a plain click does not also fire after it.
        itemView.setOnLongClickListener(view -> {
            if (getEventListener() != null) {
                getEventListener().onLongClick(callMessage, getLayoutPosition());
            }
            return true;
        });

        itemView.setOnClickListener(view -> {
            if (getEventListener() != null) {
                getEventListener().onClick(callMessage, getLayoutPosition());
            }
        });
    }
}
