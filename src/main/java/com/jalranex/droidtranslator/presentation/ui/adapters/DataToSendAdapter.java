/*
 * Shows DataToSend entries as checkable rows that all use the same icon, chosen once by phoneMode.
 * A tap on a row's checkbox is reported to OnItemCheckedListener with the adapter position. The
 * adapter never changes an item's selected flag itself, so the caller must update the item and
 * notify the adapter before a rebind will keep the box in the new state.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.DataToSend;

import java.util.ArrayList;
import java.util.List;

public class DataToSendAdapter extends RecyclerView.Adapter<DataToSendAdapter.DataViewHolder> {

    /**
     * Filled by addAll in the constructor, so later additions or removals on the caller's list do
     * not change what this adapter shows.
     */
    private List<DataToSend> items = new ArrayList<>();
    private boolean phoneMode;
    private OnItemCheckedListener listener;

    public DataToSendAdapter(List<DataToSend> items, boolean phoneMode, OnItemCheckedListener listener) {
        this.items.addAll(items);
        this.phoneMode = phoneMode;
        this.listener = listener;
    }

    @Override
    public DataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_send_contact, parent, false);
        return new DataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DataViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class DataViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView dataText;
        CheckBox checkBox;
        View separator;

        public DataViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            dataText = (TextView) itemView.findViewById(R.id.tv_data);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb);
            separator = itemView.findViewById(R.id.separator);
            // Set once per holder. getAdapterPosition is read at click time, so the reported
            // position is that of the item bound now, not the one bound when the holder was
            // created.
            checkBox.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onItemChecked(getAdapterPosition());
                }
            });
        }

        void bind(DataToSend item, int position) {
            dataText.setText(item.getData());
            checkBox.setChecked(item.isSelected());
            // The last row hides its separator, and every other row shows it again, because
            // holders are recycled.
            if (position == getItemCount() - 1) {
                separator.setVisibility(View.GONE);
            } else {
                separator.setVisibility(View.VISIBLE);
            }
            if (phoneMode) {
                iconView.setImageResource(R.drawable.ic_phone);
            } else {
                iconView.setImageResource(R.drawable.ic_email);
            }
        }
    }

    /**
     * Receives the adapter position of the row whose checkbox was tapped. This can be
     * RecyclerView.NO_POSITION if the holder is no longer bound to a position.
     */
    public interface OnItemCheckedListener {
        void onItemChecked(int position);
    }
}
