/*
 * Shows BaseMenuItem entries in a RecyclerView. Each row is an image and title from
 * more_item_layout, and a tap on the whole row runs the item's click listener. The RecyclerView
 * overrides delegate creation and binding to small public helpers.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AttachMoreItem;
import com.jalranex.droidtranslator.model.BaseMenuItem;

import java.util.List;

public class MoreItemAdapter extends RecyclerView.Adapter {

    /**
     * Every element must be an AttachMoreItem, because bind casts to it; any other BaseMenuItem
     * throws ClassCastException.
     */
    private List<BaseMenuItem> items;
    private Context context;

    public MoreItemAdapter(Context context, List<BaseMenuItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Inflates with the adapter's context rather than the parent's; viewType is unused.
     */
    public MoreItemViewHolder createMoreItemViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.more_item_layout, parent, false);
        return new MoreItemViewHolder(view);
    }

    public void bindViewHolder(MoreItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates MoreItemViewHolder instances.
        bindViewHolder((MoreItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMoreItemViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class MoreItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView titleView;

        public MoreItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.more_item_image);
            titleView = itemView.findViewById(R.id.more_item_title);
        }

        void bind(BaseMenuItem item) {
            imageView.setImageResource(item.getResource());
            titleView.setText(item.getTitle());
            // Set on every bind, so a recycled row carries its current item's listener rather than
            // an earlier one; a null listener clears it.
            itemView.setOnClickListener(((AttachMoreItem) item).getClickListener());
        }
    }
}
