/*
 * Emoji span over the given drawable, built with alignment code 2 after EmojiSpan normalizes it.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

final class EmojiImageSpan extends EmojiSpan {
    public EmojiImageSpan(BaseEmojiDrawable drawable) {
        super(drawable, EmojiSpan.normalizeAlignment(2));
    }
}
