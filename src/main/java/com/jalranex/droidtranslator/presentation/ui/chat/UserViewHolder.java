/*
 * Base for user list rows. It finds the shared views and binds the selection checkbox, the divider
 * and the name. When the user carries a filter value, the first case-insensitive match in the name
 * gets a background highlight. Subclasses add avatar, click and badge handling after calling bind.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.User;

public abstract class UserViewHolder extends RecyclerView.ViewHolder {

    protected TextView userName;
    protected ImageView avatar;
    protected View drotrIcon;
    protected View divider;
    protected View onlineStatus;
    protected View inviteButton;
    protected CheckBox checkBox;

    public UserViewHolder(View itemView) {
        super(itemView);
        userName = (TextView) itemView.findViewById(R.id.user_name_view);
        avatar = (ImageView) itemView.findViewById(R.id.user_avatar_view);
        drotrIcon = itemView.findViewById(R.id.drotr_user_icon);
        divider = itemView.findViewById(R.id.divider);
        onlineStatus = itemView.findViewById(R.id.user_online_status);
        inviteButton = itemView.findViewById(R.id.btn_invite);
        checkBox = (CheckBox) itemView.findViewById(R.id.check_view);
    }

    /**
     * Tries every start index where the part still fits, comparing without regard to letter case.
     * An empty part matches at 0, and a part longer than the text returns -1.
     */
    private static int indexOfIgnoreCase(String text, String part) {
        for (int i = 0; i + part.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, part, 0, part.length())) {
                return i;
            }
        }
        return -1;
    }

    private void bindName(User user) {
        // The filter value is used as a highlight only when it is non-empty. Otherwise the plain
        // name is shown.
        if (!user.getFilterValue().isEmpty()) {
            // Highlight the part of the name matching the current filter
            Spannable WordtoSpan = new SpannableString(user.getName());
            // The match ignores letter case. If there is no match, start becomes 0 and the first
            // filter-length characters (at most the whole name) are highlighted. Filter "ann" on "Joanna" gives span 2..5.
            int start = indexOfIgnoreCase(user.getName(), user.getFilterValue());
            start = start != -1 ? start : start + 1;

            int end = Math.min(start + user.getFilterValue().length(), user.getName().length());
            WordtoSpan.setSpan(new BackgroundColorSpan(Color.parseColor("#2196f3")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            userName.setText(WordtoSpan);
        } else {
            userName.setText(user.getName());
        }
    }

    /**
     * When selectable, the checkbox is shown but not clickable, so it only mirrors isSelected. The
     * listener is not used here.
     */
    public void bind(User user, boolean showDivider, View.OnClickListener listener, boolean selectable, boolean isSelected) {
        if (selectable) {
            checkBox.setClickable(false);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(isSelected);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);

        bindName(user);
    }
}
