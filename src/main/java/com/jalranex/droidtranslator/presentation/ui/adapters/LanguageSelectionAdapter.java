/*
 * Shows LanguagesDictionary.Lang entries in a RecyclerView with sticky letter headers from the
 * stickyheadersrecyclerview library, in one of two modes fixed at construction. In checkable mode
 * each row has a checkbox whose tap flips the Lang's selected flag and then notifies the listener.
 * In the other mode a tap on the row only notifies the listener, and a check icon shows the
 * selection. Both holders share one layout and hide the control they do not use. Headers group
 * rows by the first character of the display name.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary;
import com.jalranex.droidtranslator.util.AppUtils;

import java.util.Collections;
import java.util.List;

public class LanguageSelectionAdapter extends RecyclerView.Adapter implements com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter {

    /**
     * Empty until setLanguages is called. The list is held by reference, and the checkbox holder
     * changes the selected flag on its Lang objects directly.
     */
    private List<LanguagesDictionary.Lang> languages = Collections.emptyList();
    private OnLanguageSelectedListener listener;
    private boolean checkable;

    public LanguageSelectionAdapter(boolean checkable) {
        this.checkable = checkable;
    }

    public void setLanguages(List<LanguagesDictionary.Lang> languages) {
        this.languages = languages;
        notifyDataSetChanged();
    }

    public void setSelectionListener(OnLanguageSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The type follows the mode, not the item, so every row has the same type.
        return checkable ? 1 : 2;
    }

    @Override
    public BaseLanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_item, parent, false);
        return checkable ? new CheckBoxLanguageViewHolder(v) : new LanguageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CheckBoxLanguageViewHolder) {
            CheckBoxLanguageViewHolder h = (CheckBoxLanguageViewHolder) holder;
            h.nameView.setText(LanguagesDictionary.removeTextInParenthesises(languages.get(position).toString()));
            // setChecked does not trigger the checkbox's OnClickListener, so binding never flips
            // the model's selection.
            h.checkBox.setChecked(languages.get(position).isSelected());
            AppUtils.highlightParentheses(languages.get(position).getDisplayName(), h.nameView);
        } else if (holder instanceof LanguageViewHolder) {
            LanguageViewHolder h = (LanguageViewHolder) holder;
            h.nameView.setText(LanguagesDictionary.removeTextInParenthesises(languages.get(position).toString()));
            // Without a checkbox, selection is shown by the check icon alone.
            if (languages.get(position).isSelected()) {
                h.checkIcon.setVisibility(View.VISIBLE);
            } else {
                h.checkIcon.setVisibility(View.GONE);
            }
            AppUtils.highlightParentheses(languages.get(position).getDisplayName(), h.nameView);
        }
    }

    // Items sharing the first letter of their display name share a header
    @Override
    public long getHeaderId(int position) {
        try {
            // The id is the character's code, e.g. "English" gives 'E' = 69. The comparison is
            // case-sensitive, so "english" (101) gets its own header even though both headers
            // display "E". An empty or null display name lands in the catch and returns -1.
            return languages.get(position).getDisplayName().charAt(0);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeaderViewHolder((HeaderViewHolder) holder, position);
    }

    public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_country_code_item, parent, false));
    }

    public void bindHeaderViewHolder(HeaderViewHolder viewholder, int position) {
        // The header text is upper-cased, so different ids can show the same letter.
        viewholder.setHeaderText(languages.get(position).getDisplayName().substring(0, 1).toUpperCase());
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    abstract class BaseLanguageViewHolder extends RecyclerView.ViewHolder {

        public BaseLanguageViewHolder(View itemView) {
            super(itemView);
        }
    }

    class LanguageViewHolder extends BaseLanguageViewHolder {
        private TextView nameView;
        private AppCompatImageView checkIcon;
        private CheckBox checkBox;

        LanguageViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tvLanguage);
            checkIcon = (AppCompatImageView) itemView.findViewById(R.id.ivCheck);
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    // Position is read at tap time. This mode does not change the Lang's selected
                    // flag; the listener must do that and notify the adapter if the icon is to
                    // change.
                    listener.onLanguageSelected(getAdapterPosition(), languages.get(getAdapterPosition()));
                }
            });
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            // Both holders inflate language_item, so each hides the control it does not use.
            checkBox.setVisibility(View.GONE);
        }
    }

    class CheckBoxLanguageViewHolder extends BaseLanguageViewHolder {
        private TextView nameView;
        private AppCompatImageView checkIcon;
        private CheckBox checkBox;

        CheckBoxLanguageViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tvLanguage);
            checkIcon = (AppCompatImageView) itemView.findViewById(R.id.ivCheck);
            checkIcon.setVisibility(View.GONE);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            checkBox.setOnClickListener(v -> {
                // Flipping before the callback means the listener sees the new state. No
                // notifyItemChanged is needed, because the checkbox has already toggled itself on
                // screen.
                languages.get(getAdapterPosition()).setSelected(!languages.get(getAdapterPosition()).isSelected());
                if (listener != null) {
                    listener.onLanguageSelected(getAdapterPosition(), languages.get(getAdapterPosition()));
                }
            });
        }
    }


    class HeaderViewHolder extends RecyclerView.ViewHolder {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        void setHeaderText(String text) {
            // The header layout's root view must itself be a TextView, because itemView is cast
            // directly.
            TextView t = (TextView) itemView;
            t.setText(text);
        }
    }

    public interface OnLanguageSelectedListener {
        /**
         * Receives the tapped position and its Lang. In checkable mode the Lang's selected flag
         * has already been flipped.
         */
        void onLanguageSelected(int position, LanguagesDictionary.Lang lang);
    }
}
