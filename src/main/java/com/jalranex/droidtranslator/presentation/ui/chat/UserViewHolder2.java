/*
 * Reuses UserViewHolder's binding, then always shows the app icon, hides the invite button and
 * drives the online badge from user.isOnline().
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.view.View;

import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.util.ImageLoader;

public class UserViewHolder2 extends UserViewHolder {
    public UserViewHolder2(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(User user, boolean select, View.OnClickListener onClickListener, boolean isInRefreshing, boolean isAuth) {
        super.bind(user, select, onClickListener, isInRefreshing, isAuth);
        loadAvatar(user);
        // The wrapper turns a null onClickListener into a no-op click, and it replaces any item
        // click listener that super.bind set.
        itemView.setOnClickListener(v -> {
            if (onClickListener != null) onClickListener.onClick(v);
        });
        inviteButton.setVisibility(View.GONE);
        drotrIcon.setVisibility(View.VISIBLE);
        onlineStatus.setVisibility(user.isOnline() ? View.VISIBLE : View.GONE);
    }

    private void loadAvatar(User user) {
        ImageLoader.getInstance().loadUserAvatar(user.getUserId(),avatar);
    }
}
