package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

/*package*/ final class EmojiTrie {

    private EmojiTrieNode root = new EmojiTrieNode(null);

    /**
     * info.emoji must be non-empty. The node for its last char carries the info, and earlier chars
     * become plain path nodes. Adding the same string again replaces the info.
     */
    public void add(EmojiSpriteInfo info) {
        final String data = info.emoji;
        EmojiTrieNode parent = this.root;
        for (int i = 0; i < data.length() - 1; i++) {
            parent = parent.getOrCreateChild(data.charAt(i));
        }
        parent.setChildInfo(data.charAt(data.length() - 1), info);
    }

    /**
     * Finds the longest emoji that starts exactly at [from] and ends before [to].
     * @return Info about the longest match, or null if no emoji starts at [from].
     */
    public EmojiSpriteInfo find(CharSequence s, int from, int to) {
        EmojiSpriteInfo info = null;
        EmojiTrieNode parent = this.root;

        for (int i = from; i < to; i++) {
            final char curChar = s.charAt(i);

            // Check if a child with the char exists
            parent = parent.child(curChar);
            if (parent == null) {
                break;
            }
            // Keep the deepest info seen so that the longest match wins over its prefixes.
            if (parent.getInfo() != null) {
                info = parent.getInfo();
            }
        }

        return info;
    }
}
