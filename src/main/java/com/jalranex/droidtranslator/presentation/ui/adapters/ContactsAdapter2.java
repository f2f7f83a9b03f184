/*
 * Lists contacts under sticky letter headers. setContacts copies the given users into allContacts
 * and sorts them with NAME_COMPARATOR. filter then picks the rows shown into visibleContacts,
 * which every position-based method reads. While selection mode is on, a tap toggles the user's
 * selection through SelectableAdapter; otherwise it goes to the ContactClickListener. View types
 * 100 and 200 separate users by isDrotrContact.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.ui.chat.ContactViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.UserViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.UserViewHolder2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsAdapter2 extends SelectableAdapter<User, RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter {

    private static final String TAG = "TAG_" + ContactsAdapter2.class.getSimpleName();

    /**
     * Read by every position-based method. filter may replace it with a new list, so a reference
     * taken earlier can go stale.
     */
    List<User> visibleContacts = new ArrayList<>();
    /**
     * Sorted copy of the last setContacts input; filter only reads it.
     */
    List<User> allContacts = new ArrayList<>();
    private ContactClickListener clickListener;
    /**
     * Nulls sort first, then users with empty names, then the rest by trimmed, lower-cased name,
     * so "Bob", "", "alice" sort as "", "alice", "Bob". Names must not be null, since each one is
     * read with isEmpty.
     */
    public static Comparator<User> NAME_COMPARATOR = (user, user2) -> {
        if (user != null && user2 == null) return 1;
        if (user == null && user2 != null) return -1;
        if (user == null) return 0;
        if (user2.getName().isEmpty() && user.getName().isEmpty())
            return 0;
        else if (user2.getName().isEmpty() && !user.getName().isEmpty()) {
            return 1;
        } else if (!user2.getName().isEmpty() && user.getName().isEmpty()) {
            return -1;
        } else {
            return user.getName().trim().toLowerCase().compareTo(user2.getName()
                    .trim().toLowerCase());
        }
    };
    private String query = "";

    public ContactsAdapter2() {
    }

    public ContactsAdapter2(int selectionMode) {
        super(selectionMode);
    }

    public void setClickListener(ContactClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeader(parent);
    }

    /**
     * Rebinds the first visible row with the same user id; neither list is changed here.
     */
    public void removeUser(User user) {
        for (int i = 0; i < visibleContacts.size(); i++) {
            if (visibleContacts.get(i).getUserId().equals(user.getUserId())) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * 100 and 200 match getItemViewType(int) and both use the same layout. Unknown types get UserViewHolder2.
     */
    public UserViewHolder createContactHolder(ViewGroup parent, int viewType) {
        UserViewHolder viewHolder;
        switch (viewType) {
            case 100:
                viewHolder = new UserViewHolder2(LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_list_item, parent, false));
                break;
            case 200:
                viewHolder = new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_list_item, parent, false));
                break;
            default:
                viewHolder = new UserViewHolder2(LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_list_item, parent, false));
        }
        return viewHolder;
    }

    public void bindContact(UserViewHolder holder, int position) {
        User user = visibleContacts.get(position);
        boolean isSelected = isSelected(user);
        boolean isSameSector;
        // A row is in the same section as the next one when their first characters match exactly,
        // case included. "Anna" then "Alex" gives true, "anna" then "Alex" gives false, and the
        // last row always gives false.
        if (position < visibleContacts.size() - 1) {
            isSameSector = firstChar(user.getName()) == firstChar(visibleContacts.get(position + 1).getName());
        } else {
            isSameSector = false;
        }
        // The click handler finds the user's index with indexOf when clicked, rather than reusing
        // the bound position.
        holder.bind(visibleContacts.get(position), isSameSector, v -> {
            if (isSelectionMode()) {
                super.toggleItem(user, visibleContacts.indexOf(user));
            } else if (clickListener != null) {
                clickListener.onContactClick(user);
            }
        }, isSelectionMode(), isSelected);
    }

    @Override
    public int getItemViewType(int position) {
        return visibleContacts.get(position).isDrotrContact() ? 100 : 200;
    }

    @Override
    public int getItemCount() {
        return visibleContacts.size();
    }

    /**
     * The input is copied before sorting, so the caller's list keeps its order, and any active
     * filter is dropped because every contact becomes visible again.
     */
    public void setContacts(List<User> contacts) {
        this.allContacts.clear();
        this.allContacts.addAll(contacts);
        Collections.sort(allContacts, NAME_COMPARATOR);
        this.visibleContacts.clear();
        this.visibleContacts.addAll(allContacts);
        notifyDataSetChanged();
    }

    public void filter(String filterValue) {
        // Null or empty input shows every contact and blanks each contact's filter value.
        // Otherwise a contact matches when its lower-cased name contains the lower-cased text, and
        // each match stores the text as typed, so "Al" matches "Sally" and stores "Al".
        if (filterValue == null || filterValue.isEmpty()) {
            clearFilterValues();
            visibleContacts.clear();
            visibleContacts.addAll(allContacts);
        } else {
            String lowerCase = filterValue.toLowerCase();
            visibleContacts = new ArrayList<>();
            for (User item : allContacts) {
                if (item.getName().toLowerCase().contains(lowerCase)) {
                    item.setFilterValue(filterValue);
                    visibleContacts.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    private void clearFilterValues() {
        for (User contact : allContacts) {
            contact.setFilterValue("");
        }
    }

    public void clearAll() {
        allContacts.clear();
        visibleContacts.clear();
        notifyDataSetChanged();
    }

    /**
     * Upper-cases the first character, so "bob" and "Bob" both give 66. An empty name gives a space, 32.
     */
    @Override
    public long getHeaderId(int position) {
        return firstChar(visibleContacts.get(position).getName().toUpperCase());
    }

    /**
     * Empty names, which NAME_COMPARATOR sorts first, have no first character and share a blank one.
     */
    private static char firstChar(String name) {
        return name.isEmpty() ? ' ' : name.charAt(0);
    }

    public HeaderViewHolder createHeader(ViewGroup parent) {
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.users_list_item_header, parent, false));
    }

    public void bindHeader(HeaderViewHolder holder, int position) {
        // Uses the first character as written, not upper-cased like getHeaderId(int).
        holder.setTitle(("" + firstChar(visibleContacts.get(position).getName())));
    }

    /**
     * The header layout's root view must be a TextView, since the constructor casts it to one.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            this.titleView = ((TextView) itemView);
        }

        void setTitle(String title) {
            titleView.setText(title);
        }
    }

    public interface ContactClickListener {
        void onContactClick(User user);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int adapterPosition) {
        bindContact((UserViewHolder) holder, adapterPosition);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        bindHeader((HeaderViewHolder) viewHolder, adapterPosition);
    }


}
