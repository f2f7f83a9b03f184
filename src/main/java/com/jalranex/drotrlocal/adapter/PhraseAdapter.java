package com.jalranex.drotrlocal.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.model.UserPhrase;

import java.util.ArrayList;

/**
 * The type Phrase adapter.
 *
 */
public class PhraseAdapter extends RecyclerView.Adapter<PhraseAdapter.PhraseViewHolder> {

    private ArrayList<UserPhrase> phrases = new ArrayList<>();
    private boolean isOwner;

    /**
     * Instantiates a new Phrase adapter.
     *
     * @param phrases the phrases
     * @param isOwner the is owner
     */
    public PhraseAdapter(ArrayList<UserPhrase> phrases, boolean isOwner){

        // The list is kept by reference, so later changes the caller makes to it show up here, and
        // getItemCount reads its size on each call.
        this.phrases = phrases;
        this.isOwner = isOwner;
    }
    /**
     * Create view holder phrase adapter . phrase view holder.
     *
     * Создает tv_guest_phrase или tv_owner_phrase
     *
     * @param parent   the parent
     * @param viewType the view type
     * @return the phrase adapter . phrase view holder
     */
    public PhraseViewHolder createPhraseViewHolder(ViewGroup parent, int viewType) {

        // The same isOwner flag picks the view id in PhraseViewHolder, so the layout choice and
        // the id lookup must stay in step or phraseView ends up null.
        View contentView = isOwner ?
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_owner_phrase_meetup, parent, false) :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guest_phrase_meetup, parent, false);

        return new PhraseViewHolder(contentView);
    }


    /**
     * Bind phrase.
     *
     * Заполняет установленные в onCreateViewHolder параметры
     *  сам phrase,
     *  Gravity start or end
     * @param holder   the holder
     * @param position the position
     */
    public void bindPhrase(PhraseViewHolder holder, int position) {
        UserPhrase phrase = phrases.get(position);
        holder.phraseView.setText(phrase.getPhrase());
        holder.phraseView.setChecked(phrase.isPhraseFromActiveSpeaker());

        // This cast requires the direct parent of phraseView to be a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)holder.phraseView.getLayoutParams();

        // Both branches assign gravity because holders are reused and would otherwise keep the
        // previous row's side.
        if(phrase.isPhraseFromActiveSpeaker()){
            params.gravity = Gravity.END;
        }else{
            params.gravity = Gravity.START;
        }

        // Setting the params again makes the gravity change take effect.
        holder.phraseView.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return phrases.size();
    }

    @Override
    public void onBindViewHolder(PhraseViewHolder holder, int position) {
        bindPhrase(holder, position);
    }

    @Override
    public PhraseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhraseViewHolder(parent, viewType);
    }

    /**
     * The type Phrase view holder.
     */
    public class PhraseViewHolder extends RecyclerView.ViewHolder {
        private CheckedTextView phraseView;

        public PhraseViewHolder(View itemView) {
            super(itemView);

            if(isOwner){
                phraseView = (CheckedTextView) itemView.findViewById(R.id.tv_owner_phrase);
            }else{
                phraseView = (CheckedTextView) itemView.findViewById(R.id.tv_guest_phrase);
            }
        }
    }

}
