/*
 * Base for list rows bound from an item together with a flag saying whether that row is selected.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class SelectableViewHolder<T> extends RecyclerView.ViewHolder {
    public SelectableViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T message, boolean isSelected);
}
