/*
 * Shows a text message row, as the parent text holder does, plus an extra line built from a string
 * resource filled in with the message's auto-reply end time.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.view.View;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.TextMessage;
import com.jalranex.droidtranslator.model.User;

public class AutoReplyViewHolder extends TextMessageViewHolder {

    private TextView autoReplyText;

    public AutoReplyViewHolder(View v) {
        super(v);

        autoReplyText = (TextView) v.findViewById(R.id.in_text_auto_reply_message);
    }

    @Override
    public void bind(TextMessage message, User contact) {
        // Runs the full text-row binding first, then adds the auto-reply line.
        super.bind(message, contact);

        autoReplyText.setText(itemView.getContext().getString(R.string.auto_reply_service_message, message.getAutoReplyEndTime()));
    }
}
