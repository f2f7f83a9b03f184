/*
 * Builds ListView rows from ActionItem entries. Each row shows the item's title and image, and has
 * a divider under it except for the last row. When the item has a click listener, a tap runs that
 * listener and then notifies the adapter-wide ActionClickListener. The list, context and listener
 * are fixed at construction.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.ActionItem;

import java.util.List;

public class ActionItemAdapter extends BaseAdapter {

    private List<ActionItem> items;
    private Context context;
    /**
     * Optional and may be null; in that case only each item's own listener runs.
     */
    private ActionClickListener actionListener;

    public ActionItemAdapter(List<ActionItem> items, Context context, ActionClickListener actionListener) {
        this.items = items;
        this.context = context;
        this.actionListener = actionListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getActionItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public ActionItem getActionItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A new row view is inflated on each call; convertView is not reused.
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.actions_list_item_layout, parent, false);
        TextView titleView = v.findViewById(R.id.actions_item_title);
        LinearLayout container = v.findViewById(R.id.action_item_container);
        ImageView imageView = v.findViewById(R.id.actions_item_image_view);
        View divider = v.findViewById(R.id.actions_items_divider);

        // Hides the divider under the last row. With 3 items, position 2 gives 2 >= 2, so the
        // divider is GONE; positions 0 and 1 show it.
        if (position >= items.size() - 1) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        titleView.setText(getActionItem(position).getTitle());
        imageView.setImageResource(getActionItem(position).getResource());
        // No listener is set on the container when the item has none, so such rows do nothing when
        // tapped.
        if (getActionItem(position).getClickListener() != null) {
            container.setOnClickListener(view -> {
                getActionItem(position).getClickListener().onClick(view);
                // Runs after the item's own action has finished.
                if (actionListener != null) {
                    actionListener.onActionClick();
                }
            });
        }

        return v;
    }

    /**
     * Callback fired after any row's action has run.
     */
    public interface ActionClickListener {
        void onActionClick();
    }
}
