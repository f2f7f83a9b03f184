/*
 * Shows the chat translation setting as a single row whose switch turns translation on or off for
 * one chat. Group chats, whose id starts with "group_", keep the flag in AppSettings. Other chats
 * read it as the user's favorite status in UserRepository and write it through setUserPinned. Each
 * toggle also sends an analytics event and posts a SwitchTranslation event on the default
 * EventBus.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.TranslateSettingsModel;
import com.jalranex.droidtranslator.model.events.other.SwitchTranslation;
import com.jalranex.droidtranslator.presentation.ui.chat.SelectableViewHolder;
import com.jalranex.droidtranslator.session.AppSettings;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class TranslateSettingsAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private List<TranslateSettingsModel> settings;
    private final Context context;
    private final String localeCode;
    private final String chatId;

    public TranslateSettingsAdapter(Context context, String chatId) {
        this.context = context;
        initSettings();
        this.inflater = LayoutInflater.from(context);
        this.localeCode = AppPreferences.getCurrentUser(this.context);
        this.chatId = chatId;
    }

    /**
     * Builds a one-row list, so getItemCount is 1.
     */
    private void initSettings() {
        settings = new ArrayList<>();
        settings.add(new TranslateSettingsModel(0));
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.translate_holder_layout, parent, false);
        return new TranslateSettingsViewHolder(v);
    }

    /**
     * Passes true as the second argument only for the last row, which here is also the only row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SelectableViewHolder) holder).bind(settings.get(position), position == settings.size() - 1);
    }

    @Override
    public int getItemCount() {
        return settings.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the model, but onCreateViewHolder ignores it and always builds
        // the same holder.
        return settings.get(position).getPosition();
    }


    public class TranslateSettingsViewHolder extends SelectableViewHolder<TranslateSettingsModel> {

        private final SwitchCompat chatSwitch;
        private final TextView titleText;
        private final ImageView iconView;

        public TranslateSettingsViewHolder(View itemView) {
            super(itemView);

            chatSwitch = (SwitchCompat) itemView.findViewById(R.id.trans_set_header_switch);
            titleText = (TextView) itemView.findViewById(R.id.trans_set_header_title);
            iconView = (ImageView) itemView.findViewById(R.id.trans_set_header_icon);
        }

        @Override
        public void bind(final TranslateSettingsModel translateSettingsModel, final boolean isLastItem) {

            // The icon and title are fixed; only the switch state depends on the chat.
            iconView.setImageResource(R.drawable.translating_selected);
            titleText.setText(R.string.translation_settings_title);

            // A "group_" prefix selects the per-chat AppSettings flag; any other id is read from
            // UserRepository.
            if (chatId.startsWith("group_")) {
                chatSwitch.setChecked(AppSettings.getInstance().isTranslateEnabled(chatId));
            } else {
                chatSwitch.setChecked(UserRepository.INSTANCE.isUserFavorite(chatId));
            }

            // The new listener is attached after the checked state is set, so it is not called for
            // that initial value.
            chatSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The action label ends in "Onn" or "Off" according to the new state.
                AnalyticsTracker.getInstance().sendEvent(
                        "settings chat",
                        "Translation" + (isChecked ? "Onn" : "Off"),
                        "TranslateSettingsActivity");

                if (chatId.startsWith("group_")) {
                    AppSettings.getInstance().setTranslateEnabled(chatId, isChecked);
                } else {
                    // Non-group chats write through setUserPinned, while bind reads them through
                    // isUserFavorite.
                    UserRepository.INSTANCE.setUserPinned(chatId, isChecked);
                }
                // Posted for group and non-group chats alike, carrying the new state and the chat
                // id.
                org.greenrobot.eventbus.EventBus.getDefault().post(new SwitchTranslation(isChecked, chatId));
            });
        }
    }
}
