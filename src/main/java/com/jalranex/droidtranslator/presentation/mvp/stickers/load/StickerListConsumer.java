/*
 * Adapts a StickerView to RxJava's raw Consumer, so an emitted list of sticker models goes
 * straight to showStickers.
 */
package com.jalranex.droidtranslator.presentation.mvp.stickers.load;

import com.jalranex.droidtranslator.model.StickerModel;
import com.jalranex.droidtranslator.presentation.mvp.stickers.view.StickerView;

import java.util.List;

final class StickerListConsumer implements io.reactivex.functions.Consumer {
    private final StickerView view;

    private StickerListConsumer(StickerView v) {
        view = v;
    }

    static io.reactivex.functions.Consumer create(StickerView view) {
        return new StickerListConsumer(view);
    }

    @Override
    public void accept(Object o) {

        // Each emission must be a List of StickerModel, because the value is cast without a type
        // check.
        view.showStickers((List<StickerModel>) o);
    }
}
