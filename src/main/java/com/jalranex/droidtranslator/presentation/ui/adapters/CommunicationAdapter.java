/*
 * Lists a profile's contact entries in a RecyclerView and picks an email or phone icon and title
 * from each entry's runtime type. The list can be passed to the constructor or replaced later
 * through setCommunications, which triggers a full rebind. The no-argument constructor starts with
 * an immutable empty list, so the count is zero until a list is set. Each row hides its divider
 * when it is in the last position, and rows with an empty value are hidden.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.CommunicationModel;
import com.jalranex.droidtranslator.model.EmailModel;

import java.util.Collections;
import java.util.List;

public class CommunicationAdapter extends RecyclerView.Adapter<CommunicationAdapter.CommunicationViewHolder> {

    private List<CommunicationModel> communications;

    public CommunicationAdapter(List<CommunicationModel> communicationModels) {
        this.communications = communicationModels;
    }

    public CommunicationAdapter() {
        // Collections.emptyList() is immutable, so content must come from replacing the reference
        // through setCommunications, not from adding to this list.
        communications = Collections.emptyList();
    }

    public void setCommunications(List<CommunicationModel> communications) {
        this.communications = communications;
        // The whole list reference changes, so every row is rebound and no per-item change
        // animations are computed.
        notifyDataSetChanged();
    }

    @Override
    public CommunicationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_communication_item_layout, parent, false);
        return new CommunicationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommunicationViewHolder holder, int position) {
        // The last-position flag lets the final row drop its divider.
        holder.bind(communications.get(position), position == communications.size() - 1);
    }

    @Override
    public int getItemCount() {
        return communications.size();
    }

    public class CommunicationViewHolder extends RecyclerView.ViewHolder {

        ImageView typeIcon;
        TextView valueText;
        View divider;
        TextView titleText;

        public CommunicationViewHolder(View itemView) {
            super(itemView);
            typeIcon = (ImageView) itemView.findViewById(R.id.iv_profile_value_type_icon);
            valueText = (TextView) itemView.findViewById(R.id.tv_profile_item_value);
            divider = itemView.findViewById(R.id.divider);
            titleText = (TextView) itemView.findViewById(R.id.profile_item_title);
        }

        void bind(CommunicationModel item, boolean isLast) {
            // Any CommunicationModel that is not an EmailModel is shown as a phone entry.
            if (item instanceof EmailModel) {
                typeIcon.setImageResource(R.drawable.ic_email);
                titleText.setText(R.string.email);
            } else {
                typeIcon.setImageResource(R.drawable.ic_phone);
                titleText.setText(R.string.phone);
            }
            divider.setVisibility(isLast ? View.GONE : View.VISIBLE);
            valueText.setText(item.getValue());
            // A hidden row keeps its adapter position and still counts in getItemCount and in the
            // last-position divider check made in onBindViewHolder.
            if (TextUtils.isEmpty(item.getValue())) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
            }
        }
    }


}
