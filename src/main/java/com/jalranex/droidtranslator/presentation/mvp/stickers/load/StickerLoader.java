/*
 * Starts loading stickers for the view the implementation holds.
 */
package com.jalranex.droidtranslator.presentation.mvp.stickers.load;

public interface StickerLoader {
    void loadStickers();
}
