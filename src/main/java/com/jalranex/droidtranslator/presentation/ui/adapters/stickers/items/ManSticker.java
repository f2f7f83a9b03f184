/*
 * Defines the man sticker by passing a fixed identifier and its drawable resource to PagerItem.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters.stickers.items;

import com.jalranex.droidtranslator.R;

public class ManSticker extends PagerItem {
    public ManSticker() {
        super("drotr_man", R.drawable.ic_stickers_drotr_man);
    }
}
