package com.jalranex.droidtranslator.util;

import com.jalranex.droidtranslator.model.StickerModel.StickerSize;

public class StickerSizeResolver {

    /**
     * Get most suitable size for given width
     *
     * @param width value compared against the size thresholds
     * @return size
     */
    public static StickerSize stickerSizeFor(int width) {
        // Thresholds are exclusive: 640 gives HIGH, 641 gives LARGE. Anything up to 160, including
        // 0 and negatives, gives SMALL.
        if (width > 640) {
            return StickerSize.LARGE;
        } else if (width > 320) {
            return StickerSize.HIGH;
        } else if (width > 160) {
            return StickerSize.MEDIUM;
        } else {
            return StickerSize.SMALL;
        }
    }

}
