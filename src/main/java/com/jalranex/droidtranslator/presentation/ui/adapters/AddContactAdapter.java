/*
 * Shows a contact's details as a list with three row kinds: a title with the contact's name, a
 * send button, and one row for each phone number or email. getItemViewType maps each
 * AddContactItem's flags to a constant, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it in. Taps go back through AddContactListener: a data row reports its
 * AddContactItem, and the button reports the SendContactMessage given to the constructor. The
 * adapter keeps the caller's items list itself, so changes the caller makes to it show only after
 * the adapter is notified.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AddContactItem;
import com.jalranex.droidtranslator.model.SendContactMessage;

import java.util.List;

public class AddContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in display order; its size is the item count and each adapter position indexes it
     * directly.
     */
    private List<AddContactItem> items;
    /**
     * Supplies the title text and the payload sent on a button tap; neither is read from items.
     */
    private SendContactMessage contactMessage;
    private AddContactListener listener;
    /**
     * View type constants returned by getItemViewType; both switches dispatch on them, so they
     * must stay distinct.
     */
    private final int TYPE_TITLE = 0;
    private final int TYPE_ADD_BUTTON = 1;
    private final int TYPE_DATA = 2;

    public AddContactAdapter(List<AddContactItem> items, SendContactMessage contactMessage, AddContactListener listener) {
        this.items = items;
        this.contactMessage = contactMessage;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The name flag is tested first, so an item flagged both as name and as button renders as
        // a title.
        if (items.get(position).isName()) {
            return TYPE_TITLE;
        } else if (items.get(position).isAddBtn()) {
            return TYPE_ADD_BUTTON;
        } else {
            return TYPE_DATA;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type outside the three constants, and getItemViewType never
        // returns one.
        RecyclerView.ViewHolder v = null;
        switch (viewType) {
            case TYPE_TITLE:
                View titleHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_contact_dialog_item_title, parent, false);
                v = new TitleViewHolder(titleHolder);
                break;

            case TYPE_ADD_BUTTON:
                View buttonHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_contact_dialog_item_btn, parent, false);
                v = new AddButtonViewHolder(buttonHolder);
                break;

            case TYPE_DATA:
                View dataHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_contact_dialog_item_data, parent, false);
                v = new ContactDataViewHolder(dataHolder);
                break;

            default:
                break;
        }
        return v;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The button row has no case here because its view shows no per-item data; its click
        // handler is set once in its holder.
        switch (getItemViewType(position)) {
            case TYPE_TITLE:
                ((TitleViewHolder) holder).nameText.setText(contactMessage.getName());
                break;

            case TYPE_DATA:
                // Any data row not flagged as phone gets the email icon.
                if (items.get(position).isTel()) {
                    ((ContactDataViewHolder) holder).icon.setBackgroundResource(R.drawable.ic_phone);
                } else {
                    ((ContactDataViewHolder) holder).icon.setBackgroundResource(R.drawable.ic_email);
                }
                ((ContactDataViewHolder) holder).dataText.setText(items.get(position).getData());
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;

        TitleViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_contact_name);
        }
    }

    public class ContactDataViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView dataText;

        ContactDataViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_add_contact);
            dataText = (TextView) itemView.findViewById(R.id.tv_data);

            itemView.setOnClickListener((v) -> {
                if (listener != null) {
                    // The position is read at tap time rather than captured at bind, so the
                    // reported item is the one this row currently shows.
                    listener.onContactItemClick(items.get(getAdapterPosition()));
                }
            });
        }
    }

    public class AddButtonViewHolder extends RecyclerView.ViewHolder {
        AddButtonViewHolder(View itemView) {
            super(itemView);
            // Sends the adapter-wide contact message, so every button row reports the same object.
            itemView.setOnClickListener(v -> listener.onSendContactClick(contactMessage));
        }
    }

    /**
     * Receives taps from the list; the host implements it and passes it to the constructor.
     */
    public interface AddContactListener {

        public void onContactItemClick(AddContactItem item);

        public void onSendContactClick(SendContactMessage contact);
    }
}
