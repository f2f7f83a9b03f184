/*
 * Lists name strings in a RecyclerView where one view type, chosen at construction, applies to
 * every row. Type 101 rows show a header letter at the start of each run of names with the same
 * first letter, plus a flag image that Glide loads from an asset path. Type 102 rows pass the name
 * to AppUtils.highlightParentheses, and type 103 rows show the plain name. All three types inflate
 * the same layout and report a tap to OnLanguageClickListener with the row's string. Flag paths
 * and header positions are computed once in the constructor from the list as it is then.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.dicts.CountriesDictionary;
import com.jalranex.droidtranslator.util.AppUtils;

import java.util.HashMap;
import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.BaseLanguageViewHolder> {

    private static final String TAG = "TAG_" + LanguageAdapter.class.getSimpleName();

    private OnLanguageClickListener listener;
    private Context context;
    private List<String> items;
    /**
     * Built only when viewType is 101 and otherwise left null; HeaderViewHolder is the only
     * reader.
     */
    private HashMap<String, String> countryFlagUrls;
    /**
     * Maps a position to the letter shown above that row; positions inside a run with the same
     * first letter have no entry.
     */
    private HashMap<Integer, String> headerLetters;
    /**
     * Returned for every position by getItemViewType, so onCreateViewHolder always receives this
     * value.
     */
    private int viewType;

    @Override
    public void onBindViewHolder(BaseLanguageViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    public void setListener(OnLanguageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BaseLanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All three cases inflate the same layout and differ only in the holder, which decides
        // what gets bound. Values 101, 102 and 103 are the only ones that create a holder.
        switch (viewType) {
            case 101:
                View view101 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_language_item_layout, parent, false);
                return new HeaderViewHolder(view101);
            case 102:
                View view102 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_language_item_layout, parent, false);
                return new CountryViewHolder(view102);
            case 103:
                View view103 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_language_item_layout, parent, false);
                return new LanguageViewHolder(view103);
            default:
                return null;
        }
    }

    public LanguageAdapter(Context context, List<String> items, int viewType) {
        this.context = context;
        this.items = items;
        this.viewType = viewType;
        // Rows with flags and letter headers need both lookups built up front
        if (viewType == 101) {
            buildFlagUrls(items);
            buildHeaders(items);
        }
    }

    private void buildFlagUrls(List<String> items) {
        CountriesDictionary dict = CountriesDictionary.getInstance();
        countryFlagUrls = new HashMap<>();

        for (String countryName : items) {
            StringBuilder url = new StringBuilder();
            url.append("file:///android_asset/flags/")
                    .append(dict.getCountryTwoCharCode(countryName))
                    .append(".png");
            countryFlagUrls.put(countryName, url.toString());
        }
    }

    private void buildHeaders(List<String> items) {
        // Starting from an empty symbol gives the first item a header.
        String currentSymbol = "";
        headerLetters = new HashMap<>();
        int i = 0;
        for (String item : items) {
            // Takes the first character, so every item must be non-empty; an empty string makes
            // substring throw StringIndexOutOfBoundsException.
            String itemSymbol = new StringBuilder(item).substring(0, 1);
            // The comparison ignores case, and a header starts only when the letter differs from
            // the previous item's. Example: ["Austria", "Belgium", "brazil"] gives {0: "A", 1:
            // "B"}. An unsorted list can repeat a letter in later runs.
            if (!itemSymbol.toLowerCase().equals(currentSymbol.toLowerCase())) {
                headerLetters.put(i, itemSymbol);
                currentSymbol = itemSymbol;
            }
            i++;
        }
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        return viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public abstract class BaseLanguageViewHolder extends RecyclerView.ViewHolder {

        public BaseLanguageViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(String item, int position);
    }

    public class HeaderViewHolder extends BaseLanguageViewHolder {

        private TextView headerLetterView;
        private TextView nameView;
        private ImageView flagView;
        private View divider;
        private RelativeLayout rowLayout;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerLetterView = (TextView) itemView.findViewById(R.id.header_letter_text_view);
            nameView = (TextView) itemView.findViewById(R.id.country_name_text_view);
            flagView = (ImageView) itemView.findViewById(R.id.country_flag_image_view);
            divider = itemView.findViewById(R.id.actions_items_divider);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.language_item_layout);
        }

        @Override
        public void bind(String item, int position) {
            // Rows without an entry clear the text, because a recycled holder may still show a
            // letter from an earlier row.
            String headerLetter = headerLetters.get(position);
            if (headerLetter != null) {
                headerLetterView.setText(headerLetter);
            } else {
                headerLetterView.setText("");
            }
            if (position == items.size() - 1) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
            // The lambda reads the adapter's listener field when tapped, so a listener set after
            // binding still takes effect.
            rowLayout.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onLanguageClick(item);
                }
            });
            nameView.setText(item);
            flagView.setVisibility(View.VISIBLE);
            // The placeholder shows until the asset loads; Glide replaces any earlier request on
            // the same ImageView when the holder is rebound.
            Glide.with(context)
                    .load(countryFlagUrls.get(item))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(android.R.drawable.presence_invisible))
                    .into(flagView);

        }
    }

    public class CountryViewHolder extends BaseLanguageViewHolder {

        private TextView nameView;
        private View divider;
        private RelativeLayout rowLayout;

        public CountryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.country_name_text_view);
            divider = itemView.findViewById(R.id.actions_items_divider);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.language_item_layout);
        }

        @Override
        public void bind(String item, int position) {
            if (position == items.size() - 1) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
            rowLayout.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onLanguageClick(item);
                }
            });
            // This holder never calls setText on nameView; the name goes only to
            // AppUtils.highlightParentheses.
            AppUtils.highlightParentheses(item, nameView);
        }
    }

    public class LanguageViewHolder extends BaseLanguageViewHolder {

        private TextView nameView;
        private View divider;
        private RelativeLayout rowLayout;

        public LanguageViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.country_name_text_view);
            divider = itemView.findViewById(R.id.actions_items_divider);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.language_item_layout);
        }

        @Override
        public void bind(String item, int position) {
            if (position == items.size() - 1) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
            nameView.setText(item);
            rowLayout.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onLanguageClick(item);
                }
            });
        }
    }

    /**
     * Receives the string bound to the tapped row.
     */
    public interface OnLanguageClickListener {
        void onLanguageClick(String item);
    }
}
