/*
 * Base holder type that the emoji grid adapter creates and binds; it adds nothing to
 * RecyclerView.ViewHolder.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class BaseEmojiViewHolder extends RecyclerView.ViewHolder {

    public BaseEmojiViewHolder(View itemView) {
        super(itemView);
    }

}
