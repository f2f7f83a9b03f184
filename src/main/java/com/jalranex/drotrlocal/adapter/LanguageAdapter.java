package com.jalranex.drotrlocal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.logging.LanguageCatalog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The type Language adapter.
 *
 * Языки установки языков переводчика
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

    private static final String TAG = "TAG_" + LanguageAdapter.class.getSimpleName();

    /**
     * The interface On language selected listener.
     */
    public interface OnLanguageSelectedListener {
        /**
         * On language selected.
         *
         * @param language the language
         */
        void onLanguageSelected(String language);
    }

    private HashMap<String, String> flags;
    private List<String> languages;
    private Context context;

    private OnLanguageSelectedListener listener;
    private int viewType;

    /**
     * Sets on language selected listener.
     *
     * @param listener the listener
     */
    public void setOnLanguageSelectedListener(OnLanguageSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Instantiates a new Language adapter.
     *
     * @param context   Context
     * @param languages список стран
     * @param viewType  viewType
     */
    public LanguageAdapter(Context context, List<String> languages, int viewType) {
        // The list is kept by reference, but flag URLs are computed from it only once, here.
        // Languages added later have no entry in flags.
        this.context = context;
        this.languages = languages;
        this.viewType = viewType;
        loadFlagUrls(languages);
    }

    /**
     * Keyed by language name, so duplicate names share one entry.
     */
    private void loadFlagUrls(List<String> languages) {
        flags = new HashMap<>();

        for (String language : languages) {
            String url = String.format("file:///android_asset/flags/%s.png",
                    LanguageCatalog.getCountryCode(LanguageCatalog.getInstance().findByLanguage(language))
                    .toLowerCase(Locale.ROOT));
            flags.put(language, url);
        }
    }

    /**
     * Create view holder language adapter . language view holder.
     *
     * HOLDER находим элементы item_profile_language_layout_meetup
     * @param parent   the parent
     * @param viewType the view type
     * @return the language adapter . language view holder
     */
    public LanguageViewHolder createLanguageViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_language_layout_meetup, parent, false);
        return new LanguageViewHolder(view);
    }

    /**
     * Bind language.
     *
     * @param holder   the holder
     * @param position the position
     */
    public void bindLanguage(LanguageViewHolder holder, int position) {
        String country = languages.get(position);
        holder.bind(country, position);
    }

    @Override
    public int getItemViewType(int position) {
        // The result of super is discarded. Every row reports the constructor's viewType, and
        // onCreateViewHolder does not branch on it.
        super.getItemViewType(position);
        return viewType;
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {
        bindLanguage(holder, position);
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLanguageViewHolder(parent, viewType);
    }

    /**
     * The type Language view holder.
     * Держатель языков установки языков переводчика
     */
    public class LanguageViewHolder extends RecyclerView.ViewHolder {

        private TextView headerLetterView;
        private TextView countryNameView;
        private ImageView flagView;
        private View dividerView;
        private RelativeLayout itemLayout;

        LanguageViewHolder(View itemView) {
            super(itemView);
            headerLetterView = (TextView) itemView.findViewById(R.id.header_letter_text_view);
            countryNameView = (TextView) itemView.findViewById(R.id.country_name_text_view);
            flagView = (ImageView) itemView.findViewById(R.id.country_flag_image_view);
            dividerView = itemView.findViewById(R.id.actions_items_divider);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.language_item_layout);

        }

        /**
         * Bind.
         * заполнение элемента данными языка
         * @param language the language
         * @param position the position
         */
        public void bind(final String language, int position) {
            // Cleared on each bind so a reused holder shows no stale header letter.
            headerLetterView.setText("");

            // Only the last row hides its divider. Both branches run because holders are reused,
            // and a row that stops being last must show its divider again.
            if (position == languages.size() - 1) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener is read at click time, so a listener set after binding still
                    // applies. With no listener, clicks do nothing.
                    if (listener != null) {
                        listener.onLanguageSelected(language);
                    }
                }
            });

            countryNameView.setText(language);
            flagView.setVisibility(View.VISIBLE);

            Picasso.get()
                    .load(flags.get(language))
                    .placeholder(android.R.drawable.presence_invisible)
                    .into(flagView);
        }
    }
}
