/*
 * Sizes the cell from two dimension resources: its height comes from emoji_keyboard_item_width
 * while its width fills the parent, and its text size comes from emoji_keyboard_item_draw.
 * setEmoji only replaces the text.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.R;

/**
 * One cell of the emoji grid: a square showing a single emoji.
 */
final class EmojiView extends AppCompatTextView {

    public EmojiView(Context context) {
        super(context);
        // The pixel value is truncated to int for the layout height.
        int cellSize = (int) context.getResources().getDimension(R.dimen.emoji_keyboard_item_width);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
        setGravity(Gravity.CENTER);
        // The unit is pixels because getDimension already returns a pixel value, and any other
        // unit would scale it a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.emoji_keyboard_item_draw));
    }

    public void setEmoji(String emoji) {
        setText(emoji);
    }
}
