/*
 * Defines the woman sticker by passing a fixed identifier and its drawable resource to PagerItem.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters.stickers.items;

import com.jalranex.droidtranslator.R;

public class WomanSticker extends PagerItem {
    public WomanSticker() {
        super("drotr_woman", R.drawable.ic_stickers_drotr_woman);
    }
}
