/*
 * Displays a list of ActionItem rows in a RecyclerView, each showing the item's title and image
 * and sending taps to the item's own click listener. The adapter keeps the caller's list
 * reference, so the row count and bound content come from that list at the moment RecyclerView
 * asks for them.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.ActionItem;

import java.util.List;

public class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ActionViewHolder> {

    /**
     * Held by reference, so the caller must notify this adapter after changing the list; otherwise
     * RecyclerView works from stale counts.
     */
    private List<ActionItem> items;

    public ActionsAdapter(List<ActionItem> actionItems) {
        items = actionItems;
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.actions_list_item_layout, parent, false);
        return new ActionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class ActionViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView imageView;

        ActionViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.actions_item_title);
            imageView = (ImageView) itemView.findViewById(R.id.actions_item_image_view);
        }

        public void bind(ActionItem actionItem) {
            titleView.setText(actionItem.getTitle());
            imageView.setImageResource(actionItem.getResource());
            // Holders are recycled, so a row whose item has no listener must clear any listener
            // left by an earlier item; otherwise tapping it would run that other item's action.
            if (actionItem.getClickListener() != null) {
                itemView.setOnClickListener(l -> actionItem.getClickListener().onClick(l));
            } else {
                itemView.setOnClickListener(null);
            }
        }
    }
}
