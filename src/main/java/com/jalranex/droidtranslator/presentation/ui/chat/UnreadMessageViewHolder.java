/*
 * Shows an "unread messages" divider row. The message's state field is used as the count, both to
 * pick the plural form and as the formatted number. The state icon is 0.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.view.View;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.User;

public class UnreadMessageViewHolder extends MessageViewHolder<AbstractMessage> {

  private final TextView unreadText;

  public UnreadMessageViewHolder(View view) {
    super(view);

    unreadText = (TextView) view.findViewById(R.id.unread_message);
  }

  @Override
  public void bind(AbstractMessage message, User sender) {
    // The count appears twice: once to select the plural form and once as the format argument. A
    // state of 3 picks the form for 3 and inserts 3.
    unreadText.setText(unreadText.getContext().getResources()
        .getQuantityString(R.plurals.unread_messages, message.getState(), message.getState()));
  }

  @Override
  protected int getStateIcon(int state) {
    return 0;
  }
}
