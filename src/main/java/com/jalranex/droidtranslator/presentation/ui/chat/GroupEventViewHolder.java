/*
 * Renders a group membership event as an avatar and one line of text. Type 16 shows the message's
 * original text as it stands. Any other type maps the text to a leave, removed or join line, using
 * the contact's name for leave and join. The state icon is 0.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.util.ImageLoader;

public class GroupEventViewHolder extends MessageViewHolder<AbstractMessage> {

  private final ImageView avatar;
  private final TextView actionText;

  public GroupEventViewHolder(View view) {
    super(view);
    avatar = (ImageView) view.findViewById(R.id.user_avatar);
    actionText = (TextView)view.findViewById(R.id.action_view);
  }

  @Override
  public void bind(AbstractMessage message, User contact) {
    ImageLoader.getInstance().loadUserAvatar(message.getSender(), avatar);
    // Only type 16 shows its stored text directly. For every other type the text acts as a marker.
    if(message.getType() == 16){
      actionText.setText(message.getOriginalText());
    } else {
      // "none" means leave and "@removed" uses the removed resource. Any other value, including an
      // ordinary name, is shown as a join.
      if(message.getOriginalText().equals("none")){
        actionText.setText(contact.getName() + " leave group");
      } else if(message.getOriginalText().equals("@removed")){
        actionText.setText(R.string.msg_you_was_removed_from_group);
      } else{
        actionText.setText(contact.getName() + " join group");
      }
    }
  }

  @Override
  protected int getStateIcon(int state) {
    return 0;
  }
}
