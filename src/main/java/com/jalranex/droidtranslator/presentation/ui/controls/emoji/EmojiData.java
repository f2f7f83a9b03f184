package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import java.util.ArrayList;

/**
 * The emoji of the picker, by category, and where each one sits in the sprite sheets: category n
 * is sheet n, filled row by row with COLUMNS cells per row.
 */
final class EmojiData {

    static final int COLUMNS = 32;

    static final ArrayList<String[]> categories = new ArrayList<>();

    static {
        // Unicode block "Emoticons"
        categories.add(codePointRange(0x1F600, 0x1F64F));
        // Unicode block "Miscellaneous Symbols and Pictographs"
        categories.add(codePointRange(0x1F300, 0x1F5FF));
    }

    private EmojiData() {
    }

    private static String[] codePointRange(int first, int last) {
        String[] emojis = new String[last - first + 1];
        for (int codePoint = first; codePoint <= last; codePoint++) {
            emojis[codePoint - first] = new String(Character.toChars(codePoint));
        }
        return emojis;
    }

    static void fillTrie(EmojiTrie trie) {
        for (int sheet = 0; sheet < categories.size(); sheet++) {
            String[] emojis = categories.get(sheet);
            for (int i = 0; i < emojis.length; i++) {
                trie.add(new EmojiSpriteInfo(emojis[i], sheet, i % COLUMNS, i / COLUMNS));
            }
        }
    }
}
