/*
 * Shows a list that starts with button and header rows and continues with contacts, offering a
 * name filter and first-letter section labels beside the contacts. allItems is the full list and
 * keeps its order and size. visibleItems is what the RecyclerView shows: either a copy of allItems
 * or a filtered list that holds only contacts. buildSectionLetters runs after every change to
 * visibleItems, because onBindViewHolder looks letters up by position with a key that depends on
 * the filtering flag. filter writes the query into each matching contact for bind to highlight,
 * and clears it on all contacts when the query is empty.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.yougiver.YouGiverMainPresenteeItem;
import com.jalranex.droidtranslator.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class YouGiverPresenteeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, kept as given. filter reads it and changes the contacts in it, but never
     * adds or removes rows.
     */
    private List<YouGiverMainPresenteeItem> allItems;
    /**
     * Always a separate list from allItems: a copy at construction, then a new list for each
     * non-empty filter, so clearing it never empties allItems.
     */
    private List<YouGiverMainPresenteeItem> visibleItems;
    /**
     * Maps a position-based key to the uppercase letter shown on the first contact of each letter
     * group; rows without a key show no letter.
     */
    private SparseArray<String> sectionLetters;

    /**
     * True while a non-empty query is applied; it decides whether section letter keys carry the
     * offset of 3.
     */
    private boolean filtering = false;

    private final int TYPE_BUTTON = 0;
    private final int TYPE_HEADER = 1;
    private final int TYPE_CONTACT = 2;
    private final int TYPE_SPACER = 3;

    private ButtonClickListener buttonListener;
    private ContactSelectListener contactListener;

    public YouGiverPresenteeAdapter(List<YouGiverMainPresenteeItem> allItems, ButtonClickListener buttonListener, ContactSelectListener contactListener) {
        this.allItems = allItems;
        this.buttonListener = buttonListener;
        this.contactListener = contactListener;
        sectionLetters = new SparseArray<>();
        visibleItems = new ArrayList<>();
        visibleItems.addAll(allItems);

        buildSectionLetters(visibleItems);
    }

    @Override
    public int getItemViewType(int position) {
        // The button flag is tested before the header flag; an item with neither flag is treated
        // as a contact.
        if (visibleItems.get(position).isButton()) {
            return TYPE_BUTTON;
        } else if (visibleItems.get(position).isHeader()) {
            return TYPE_HEADER;
        } else {
            return TYPE_CONTACT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder v = null;
        switch (viewType) {
            case TYPE_BUTTON:
                View buttonHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.yougiver_item_presentee_button_layout, parent, false);
                v = new ButtonViewHolder(buttonHolder);
                break;
            case TYPE_HEADER:
                View headerHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.yougiver_item_presentee_header_layout, parent, false);
                v = new HeaderViewHolder(headerHolder);
                break;
            case TYPE_CONTACT:
                View contactHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_list_item, parent, false);
                v = new ContactViewHolder(contactHolder);
                break;
            default:
                break;
        }
        return v;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_BUTTON:
                // The button at position 0 is the delivery address row; any other button row is
                // the share row.
                if (position == 0) {
                    ButtonViewHolder buttonHolder = (ButtonViewHolder) holder;
                    buttonHolder.icon.setImageResource(R.drawable.ic_yougiver_address);
                    buttonHolder.titleText.setText(R.string.yougiver_presentee_delivery_address);
                } else {
                    ButtonViewHolder buttonHolder = (ButtonViewHolder) holder;
                    buttonHolder.icon.setImageResource(R.drawable.ic_share_blue_24dp);
                    buttonHolder.titleText.setText(R.string.yougiver_presentee_share);
                }
                break;
            case TYPE_CONTACT:
                User contact = visibleItems.get(position).getContact();
                // Contacts with an empty user id load their photo URI through Picasso with a
                // placeholder; other contacts load their avatar by user id.
                if (contact.getUserId().isEmpty()) {
                    com.squareup.picasso.Picasso.get().load(contact.getPhotoUri()).placeholder(R.drawable.login_circle_logo).into(((ContactViewHolder) holder).avatarView);
                } else {
                    ImageLoader.getInstance().loadUserAvatar(contact.getUserId(), ((ContactViewHolder) holder).avatarView);
                }

                // A non-empty filter value means this contact matched the current query, so its
                // match is highlighted.
                if (!contact.getFilterValue().isEmpty()) {
                    Spannable word = new SpannableString(contact.getName());
                    // Both sides are lower-cased, as in filter, so a case difference still finds
                    // the match. If nothing is found the highlight falls back to index 0.
                    // Example: name "Anna" with query "an" gives 0, so characters 0 to 2 ("An")
                    // are highlighted.
                    int start = contact.getName().toLowerCase().indexOf(contact.getFilterValue().toLowerCase());
                    if (start == -1) {
                        // A miss becomes 0 instead of -1, so setSpan gets a start that is not
                        // negative.
                        start++;
                    }

                    // The end is measured with the length of the query as it was typed.
                    int end = start + contact.getFilterValue().length();
                    word.setSpan(new BackgroundColorSpan(Color.parseColor("#2196f3")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((ContactViewHolder) holder).nameText.setText(word);
                } else {
                    ((ContactViewHolder) holder).nameText.setText(contact.getName());
                }

                // Section letters are keyed with an offset of 3 while not filtering
                if (!filtering) {
                    position = position + 3;
                }

                // Unfiltered example: for items button, button, header, "anna", "Alex", "Bob",
                // buildSectionLetters stores "A" at key 6 and "B" at key 8. Binding position 3
                // looks up key 6 and shows "A"; position 4 looks up key 7 and shows nothing.
                if ((sectionLetters.get(position)) != null) {
                    ((ContactViewHolder) holder).letterText.setText(sectionLetters.get(position));
                } else {
                    ((ContactViewHolder) holder).letterText.setText("");
                }

                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView titleText;

        ButtonViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.iv_address);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);

            // Passes false for the address row at position 0 and true for any other button row.
            itemView.setOnClickListener(v -> buttonListener.onButtonClick(getAdapterPosition() != 0));
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class ContactViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarView;
        private TextView nameText;
        private FrameLayout iconFrame;
        private TextView letterText;

        ContactViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.user_icon_image_view);
            nameText = (TextView) itemView.findViewById(R.id.contact_name_text_view);
            iconFrame = (FrameLayout) itemView.findViewById(R.id.drotr_contact_icon_image_view);
            letterText = (TextView) itemView.findViewById(R.id.header_letter_text_view);

            // The icon frame is shown on every contact row in this list.
            iconFrame.setVisibility(View.VISIBLE);
            itemView.setOnClickListener((v) -> {
                // Reads visibleItems at tap time, so after filtering it reports the contact from
                // the filtered list.
                contactListener.onContactSelected(visibleItems.get(getAdapterPosition()).getContact());
            });
        }
    }

    private void buildSectionLetters(List<YouGiverMainPresenteeItem> items) {
        // Rebuilt from scratch, so letters from a previous list never remain.
        sectionLetters.clear();
        String previousLetter = "";

        for (int i = 0; i < items.size(); i++) {
            // Only contact rows with a non-blank name can start a section.
            if (!items.get(i).isButton() && !items.get(i).isHeader()) {
                if (!items.get(i).getContact().getName().trim().isEmpty()) {
                    String letter = items.get(i).getContact().getName().trim().substring(0, 1);

                    // The comparison ignores case, so "anna" followed by "Alex" stays in one
                    // section; the stored letter is always uppercase.
                    if (!letter.toLowerCase().equals(previousLetter.toLowerCase())) {
                        previousLetter = letter.toUpperCase();
                        if (!filtering) {
                            // Unfiltered keys are 3 + i, which matches the offset lookup in
                            // onBindViewHolder. Filtered lists hold only contacts, so there the
                            // index is used as it is.
                            sectionLetters.put(3 + i, previousLetter);
                        } else {
                            sectionLetters.put(i, previousLetter);
                        }
                    }
                }
            }
        }
    }

    public void filter(final String query) {
        // A null or empty query restores the full list.
        if (query != null && !query.isEmpty()) {
            filtering = true;
            // Both the query and the names are lower-cased, so "AN" finds "Anna".
            String value = query.toLowerCase();

            visibleItems = new ArrayList<>();

            for (YouGiverMainPresenteeItem model : allItems) {
                if (!model.isHeader() && !model.isButton()) {
                    if (model.getContact().getName().toLowerCase().contains(value)) {
                        // Stored as typed rather than lower-cased. The highlight lookup in
                        // onBindViewHolder lower-cases it.
                        model.getContact().setFilterValue(query);
                        // The new item wraps the same contact object, so the filter value set
                        // above is seen through both lists.
                        visibleItems.add(new YouGiverMainPresenteeItem(false, false, model.getContact()));
                    }
                }
            }
            buildSectionLetters(visibleItems);
        } else {
            filtering = false;

            // Filter values are cleared before the full list is shown, so no contact keeps a
            // highlight from an old query.
            clearFilterValues();
            visibleItems.clear();
            visibleItems.addAll(allItems);
            buildSectionLetters(allItems);
        }
        // Every path ends with a full refresh, because the set of rows may change entirely.
        notifyDataSetChanged();
    }

    private void clearFilterValues() {
        // Only contact rows are changed; button and header rows are skipped.
        for (int i = 0; i < allItems.size(); i++) {
            if (!allItems.get(i).isHeader() && !allItems.get(i).isButton()) {
                allItems.get(i).getContact().setFilterValue("");
            }
        }
    }

    public interface ButtonClickListener {
        public void onButtonClick(boolean buttonPosition);
    }

    public interface ContactSelectListener {
        public void onContactSelected(User contact);
    }
}
