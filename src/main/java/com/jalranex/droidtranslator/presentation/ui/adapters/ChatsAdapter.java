/*
 * Feeds a sticky-header RecyclerView from one backing list. setItems puts the recent chats first
 * and the sorted chats after them, and records how many recent rows lead the list. getHeaderId and
 * onBindHeaderViewHolder both use that count to tell the recent section from the lettered ones.
 * onBindViewHolder compares a row's header id with the next row's to hide the divider on the last
 * row of each section. Selection state comes from SelectableAdapter and is read on every bind, so
 * setMultiSelection changes rows only when they are next bound.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.adapters.items.ChatItem;
import com.jalranex.droidtranslator.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Chats to pick from: the recent ones first under one header, then the rest under the first letter
 * of their title. In multi-selection a tap toggles the row (once selection has started), otherwise
 * it goes to the listener.
 */
public class ChatsAdapter extends SelectableAdapter<ChatItem, RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Letter headers are character codes, such as 66 for 'B', so 0 stays apart from them for
     * ordinary titles.
     */
    private static final long RECENT_HEADER_ID = 0;

    /**
     * Holds the recent rows followed by the sorted rows; adapter positions index straight into
     * this list.
     */
    private final List<ChatItem> items = new ArrayList<>();
    /**
     * Number of leading rows in items that belong to the recent section; positions below it get
     * the recent header.
     */
    private int recentCount;
    /**
     * Fixed at construction; check boxes appear only when this flag, multiSelection and
     * SelectableAdapter's selection mode all hold.
     */
    private final boolean selectable;
    private boolean multiSelection;
    /**
     * May be null, in which case taps outside selection do nothing.
     */
    private ChatsAdapterListener listener;

    /**
     * mode is SelectableAdapter's (201 normal, 101 selection); selectable shows the check boxes.
     */
    public ChatsAdapter(int mode, boolean selectable) {
        super(mode);
        this.selectable = selectable;
    }

    public void setChatsAdapterListener(ChatsAdapterListener listener) {
        this.listener = listener;
    }

    public void setMultiSelection(boolean multiSelection) {
        this.multiSelection = multiSelection;
    }

    /**
     * Either list may be null. Both are copied.
     */
    public void setItems(List<ChatItem> recentItems, List<ChatItem> sortedItems) {
        items.clear();
        recentCount = 0;
        if (recentItems != null) {
            items.addAll(recentItems);
            // For example, 3 recent and 10 sorted chats give 13 rows with recentCount 3, so
            // positions 0 to 2 sit under the recent header.
            recentCount = recentItems.size();
        }
        if (sortedItems != null) {
            items.addAll(sortedItems);
        }
        // Rebinds everything, so headers and dividers are recomputed for the new split.
        notifyDataSetChanged();
    }

    public void replaceChats(List<ChatItem> chats) {
        // Passing null for the recent list leaves recentCount at 0, so no recent header appears.
        setItems(null, chats);
    }

    public void clearChats() {
        items.clear();
        recentCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatItem item = items.get(position);
        // The first test short-circuits on the last position, so getHeaderId is never asked for
        // position + 1 past the end. With "Alex", "Anna", "Bob" and no recent rows, row 1 has
        // header 'A' and row 2 has 'B', so row 1 hides its divider.
        boolean lastOfSection = position == items.size() - 1 || getHeaderId(position) != getHeaderId(position + 1);
        ((ChatViewHolder) holder).bind(item, !lastOfSection);
        // The index is looked up again with indexOf when tapped. Equality is by peer id, so a peer
        // listed both as recent and as sorted always toggles at its first position.
        holder.itemView.setOnClickListener(v -> {
            // With multiSelection on but selection mode not yet started, the tap still goes to the
            // listener.
            if (multiSelection && isSelectionMode()) {
                toggleItem(item, items.indexOf(item));
            } else if (listener != null) {
                listener.onChatClicked(item);
            }
        });
    }

    /**
     * Recent rows share one header. Others are grouped by the upper-cased first letter of the
     * title, and rows without a title get no header.
     */
    @Override
    public long getHeaderId(int position) {
        if (position < recentCount) {
            return RECENT_HEADER_ID;
        }
        String title = items.get(position).getTitle();
        if (title == null || title.trim().isEmpty()) {
            return -1;
        }
        // The trimmed first character is upper-cased and widened to long, so " bob" gives 66.
        return Character.toUpperCase(title.trim().charAt(0));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.users_list_item_header, parent, false)) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast requires the header layout's root view to be a TextView.
        TextView titleView = (TextView) holder.itemView;
        if (position < recentCount) {
            titleView.setText(R.string.local_search_recent);
        } else {
            // Narrows the id back to a char, turning 66 into "B".
            titleView.setText(String.valueOf((char) getHeaderId(position)));
        }
    }

    public interface ChatsAdapterListener {
        void onChatClicked(ChatItem item);
    }

    /**
     * Non-static so that bind can read the adapter's selectable and multiSelection flags and its
     * selection state.
     */
    private class ChatViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final ImageView avatarView;
        private final View onlineStatus;
        private final View divider;
        private final CheckBox checkBox;

        ChatViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.user_name_view);
            avatarView = itemView.findViewById(R.id.user_avatar_view);
            onlineStatus = itemView.findViewById(R.id.user_online_status);
            divider = itemView.findViewById(R.id.divider);
            checkBox = itemView.findViewById(R.id.check_view);
        }

        void bind(ChatItem item, boolean showDivider) {
            nameView.setText(item.getTitle());
            // Group chats have no avatar of their own
            if (item.getPeerId() != null && item.getPeerId().startsWith("group_")) {
                Picasso.get().load(R.drawable.ic_group_chat_placeholder_40dp).into(avatarView);
            } else {
                // Other peers load their avatar through ImageLoader by peer id.
                ImageLoader.getInstance().loadUserAvatar(item.getPeerId(), avatarView);
            }
            onlineStatus.setVisibility(item.isOnline() ? View.VISIBLE : View.GONE);
            divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
            // The check box only shows the selection, the row takes the taps.
            if (selectable && multiSelection && isSelectionMode()) {
                checkBox.setClickable(false);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(isSelected(item));
            } else {
                // Hiding it here also clears a check box left visible on a recycled view.
                checkBox.setVisibility(View.GONE);
            }
        }
    }
}
