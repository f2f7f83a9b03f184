/*
 * Pairs an emoji string with where its image sits, as a sheet index plus column and row. A
 * sheetIndex of -1 means no sprite position was given.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

/*package*/ final class EmojiSpriteInfo {
    public final int sheetIndex;
    public final int column;
    public final int row;
    public final String emoji;

    public EmojiSpriteInfo(String emoji) {
        this.emoji = emoji;
        sheetIndex = -1;
        column = 0;
        row = 0;
    }

    public EmojiSpriteInfo(String emoji, int sheetIndex, int column, int row) {
        this.emoji = emoji;
        // The value is narrowed to byte first, so only indexes from -128 to 127 are kept
        // unchanged.
        this.sheetIndex = (byte)sheetIndex;
        this.column = column;
        this.row = row;
    }

    public int getLength() {
        return emoji.length();
    }
}
