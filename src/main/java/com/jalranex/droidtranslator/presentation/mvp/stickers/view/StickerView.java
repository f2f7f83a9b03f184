/*
 * Receives a loaded list of sticker models to display.
 */
package com.jalranex.droidtranslator.presentation.mvp.stickers.view;

import com.jalranex.droidtranslator.model.StickerModel;

import java.util.List;

public interface StickerView {
    void showStickers(List<StickerModel> list);
}
