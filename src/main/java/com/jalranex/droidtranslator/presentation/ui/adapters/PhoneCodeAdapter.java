/*
 * Lists countries under sticky letter headers. Each row shows a country name with either its
 * dialing code or its flag, chosen once by the viewType given to the constructor, and a tap passes
 * that row's PhoneCodeModel to the OnCodeClickListener. The sticky-headers library asks
 * getHeaderId for each row; for a new id it creates and binds a header showing the upper-cased
 * first letter of the name. The last row hides its divider and gets a 20dp bottom margin, and
 * other rows reset both because holders are reused. setPhoneCodes only swaps the list reference.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.dicts.PhoneCodeModel;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PhoneCodeAdapter extends RecyclerView.Adapter implements StickyRecyclerHeadersAdapter {

    /**
     * Starts empty and is replaced wholesale by setPhoneCodes.
     */
    private List<PhoneCodeModel> phoneCodes;
    private OnCodeClickListener listener;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Layout selector fixed at construction: 1 gives code rows and 2 gives flag rows.
     */
    private int viewType;

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every row comes from createItemViewHolder.
        bindItemViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeaderViewHolder((HeaderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public void setPhoneCodes(List<PhoneCodeModel> phoneCodes) {
        // Does not notify the RecyclerView, so callers must trigger a refresh after setting a new
        // list.
        this.phoneCodes = phoneCodes;
    }

    /**
     * The row inflater is built once from the given context; headers inflate from the parent's
     * context instead.
     */
    public PhoneCodeAdapter(Context context, int viewType, OnCodeClickListener listener) {
        this.context = context;
        this.phoneCodes = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.viewType = viewType;
    }

    // Header id: the first letter of the country name, -1 when it can't be read
    @Override
    public long getHeaderId(int position) {
        try {
            // The char widens to a long, so "France" gives 'F', which is 70. Case matters:
            // "france" gives 102 and gets a separate header.
            char firstLetter = phoneCodes.get(position).getCountryDisplayName().charAt(0);
            return firstLetter;
        } catch (Exception e) {
            return -1;
        }
    }

    public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_country_code_item, parent, false));
    }

    public void bindHeaderViewHolder(HeaderViewHolder holder, int position) {
        // Expects a non-empty name, because exceptions here are not caught as they are in
        // getHeaderId. Upper-casing makes "france" and "France" show the same letter even though
        // their header ids differ.
        String headerText = phoneCodes.get(position).getCountryDisplayName().substring(0, 1).toUpperCase();
        holder.bindTitle(headerText);
    }

    @Override
    public int getItemCount() {
        return phoneCodes.size();
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Switches on the field rather than the viewType argument, so all rows share one layout.
        // Any value other than 1 or 2 throws when the first row is created.
        switch (this.viewType) {
            case 1: {
                View view = inflater.inflate(R.layout.country_code_item, parent, false);
                return new CodeViewHolder(view);
            }
            case 2: {
                View view = inflater.inflate(R.layout.country_flag_item, parent, false);
                return new FlagViewHolder(view);
            }
            default:
                throw new IllegalArgumentException("Unknown type: " + viewType);
        }
    }

    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        PhoneCodeModel code = phoneCodes.get(position);
        // The lambda captures this row's model, so a tap reports the code that was bound rather
        // than one looked up by adapter position later.
        holder.bind(code, v -> {
            // listener may be null; then taps do nothing.
            if (listener != null) {
                listener.onCodeClick(code);
            }
        }, position);
    }

    public interface OnCodeClickListener {
        void onCodeClick(PhoneCodeModel code);
    }

    /**
     * Common base for both row layouts, so bindItemViewHolder can bind either one through bind.
     */
    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        ItemViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(PhoneCodeModel code, View.OnClickListener listener, int position);
    }

    class FlagViewHolder extends ItemViewHolder {

        private TextView countryName;
        private ImageView flagView;
        private View divider;

        FlagViewHolder(View itemView) {
            super(itemView);
            countryName = itemView.findViewById(R.id.country_name);
            flagView = itemView.findViewById(R.id.country_flag);
            divider = itemView.findViewById(R.id.actions_items_divider);
        }

        @Override
        void bind(PhoneCodeModel code, View.OnClickListener listener, int position) {
            countryName.setText(code.getCountryDisplayName());
            // The flag is looked up by the lowercased two-letter country code.
            ImageLoader.getInstance().loadFlagIcon(code.getCountryTwoCharCode().toLowerCase(), flagView);
            itemView.setOnClickListener(listener);
            // For the last row (with 10 codes, position 9), the divider becomes INVISIBLE, keeping
            // its space, and the row gets a 20dp bottom margin.
            if (position == phoneCodes.size() - 1) {
                divider.setVisibility(View.INVISIBLE);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                layoutParams.bottomMargin = AppUtils.dpToPx(20, context);
                itemView.setLayoutParams(layoutParams);
            } else {
                // Both are reset because a holder that showed the last row may be reused for
                // another position.
                divider.setVisibility(View.VISIBLE);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                layoutParams.bottomMargin = 0;
                itemView.setLayoutParams(layoutParams);
            }
        }
    }


    class CodeViewHolder extends ItemViewHolder {

        private TextView countryName;
        private TextView phoneCodeView;
        private View divider;

        CodeViewHolder(View itemView) {
            super(itemView);
            countryName = itemView.findViewById(R.id.country_name);
            phoneCodeView = itemView.findViewById(R.id.phone_code);
            divider = itemView.findViewById(R.id.actions_items_divider);
        }

        @Override
        void bind(PhoneCodeModel code, View.OnClickListener listener, int position) {
            countryName.setText(code.getCountryDisplayName());
            phoneCodeView.setText(code.getPhoneCode());
            itemView.setOnClickListener(listener);
            // Same last-row handling as the flag row: hidden divider and 20dp bottom margin, reset
            // on other rows.
            if (position == phoneCodes.size() - 1) {
                divider.setVisibility(View.INVISIBLE);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                layoutParams.bottomMargin = AppUtils.dpToPx(20, context);
                itemView.setLayoutParams(layoutParams);
            }else {
                divider.setVisibility(View.VISIBLE);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                layoutParams.bottomMargin = 0;
                itemView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * The header layout's root view must be a TextView, because bindTitle casts itemView to it.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        void bindTitle(String title) {
            ((TextView) itemView).setText(title);
        }
    }

}
