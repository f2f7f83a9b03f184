/*
 * Holds one EmojiView for the picker grid and, when it is tapped, passes the emoji last bound to
 * it to the listener. The holder creates its own view and registers itself as that view's click
 * listener. Before any bind, onClick reports null.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import android.content.Context;
import android.view.View;

final class EmojiViewHolder extends BaseEmojiViewHolder implements View.OnClickListener {

    private final Context context;
    private final EmojiView emojiView;
    private final EmojiPickerListener listener;
    private String emoji;

    public EmojiViewHolder(Context context, EmojiPickerListener listener) {
        super(new EmojiView(context));
        this.context = context;
        this.listener = listener;
        this.emojiView = (EmojiView)this.itemView;
        this.emojiView.setOnClickListener(this);
    }

    public void bind(String emoji) {
        this.emoji = emoji;
        this.emojiView.setEmoji(emoji);
    }

    @Override
    public void onClick(View v) {
        // With a null listener, taps do nothing.
        if (listener != null) {
            listener.onEmojiSelected(emoji);
        }
    }
}
