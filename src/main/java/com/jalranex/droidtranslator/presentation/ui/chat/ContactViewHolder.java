/*
 * Binds a phone-book contact row on top of the shared user row. It picks a photo source for the
 * avatar, forwards row taps to the given listener, and shows an invite button that logs an
 * analytics event and opens the app's share flow. The app-user badge is always hidden.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.text.TextUtils;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.ImageLoader;

public class ContactViewHolder extends UserViewHolder {

  public ContactViewHolder(View itemView) {
    super(itemView);
  }

  @Override
  public void bind(User user, boolean showDivider, View.OnClickListener onClickListener, boolean selectable, boolean isSelected){
    super.bind(user, showDivider, onClickListener, selectable, isSelected);

    bindAvatar(user);

    // The listener may be null, in which case a tap on the row does nothing.
    itemView.setOnClickListener(view -> {
      if (onClickListener != null) {
        onClickListener.onClick(view);
      }
    });
    inviteButton.setVisibility(View.VISIBLE);
    // Logs the analytics event first, then opens sharing from the button's context.
    inviteButton.setOnClickListener(view -> {
      AnalyticsTracker.getInstance().sendEvent("contacts", "InviteDROTR", "MiniProfileDialog");
      AppUtils.shareApp(view.getContext());
    });

    drotrIcon.setVisibility(View.GONE);
  }

  private void bindAvatar(User user) {
    // Contacts without an app account show their phone-book photo
    if (TextUtils.isEmpty(user.getUserId()) && !TextUtils.isEmpty(user.getPhotoUri())) {
      Picasso
              .get()
              .load(user.getPhotoUri())
              .placeholder(R.drawable.login_circle_logo)
              .into(avatar);
    } else {
      // Covers entries that have a user id, and entries without one that also lack a photo URI.
      ImageLoader.getInstance().loadUserAvatar(user.getUserId(), avatar);
    }
  }
}
