/*
 * Process-wide emoji matcher. The first getInstance call builds the single instance, which fills
 * an EmojiTrie from EmojiData once. findEmoji returns the longest emoji that starts at a given
 * offset. findAll walks the whole text from left to right and collects non-overlapping matches
 * with their offsets.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import java.util.LinkedList;

final class EmojiLookup {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile EmojiLookup instance;

    public static EmojiLookup getInstance() {
        if (instance == null) {
            synchronized (EmojiLookup.class) {
                if (instance == null) {
                    instance = new EmojiLookup();
                }
            }
        }
        return instance;
    }

    private final EmojiTrie trie = new EmojiTrie();

    private EmojiLookup() {
        EmojiData.fillTrie(trie);
    }

    public EmojiSpriteInfo findEmoji(CharSequence content) {
        return trie.find(content, 0, content.length());
    }

    public EmojiSpriteInfo findEmoji(CharSequence content, int from, int to) {
        return trie.find(content, from, to);
    }

    public LinkedList<EmojiMatch> findAll(CharSequence content) {
        LinkedList<EmojiMatch> res = new LinkedList<>();
        // At each index the longest match is taken and the scan jumps past it; otherwise it moves
        // on by one char. For "a" followed by a two-char emoji, this finds one match spanning
        // [1,3).
        int nextPossibleEmojiStart = 0;
        while (nextPossibleEmojiStart < content.length()) {
            EmojiSpriteInfo info = trie.find(content, nextPossibleEmojiStart, content.length());
            if (info != null) {
                res.add(new EmojiMatch(nextPossibleEmojiStart, nextPossibleEmojiStart + info.getLength(), info));
                nextPossibleEmojiStart = nextPossibleEmojiStart + info.getLength();
            } else {
                nextPossibleEmojiStart++;
            }
        }
        return res;
    }

    public static class EmojiMatch {
        public final int start;
        public final int end;
        public final EmojiSpriteInfo info;

        public EmojiMatch(int start, int end, EmojiSpriteInfo info) {
            this.start = start;
            this.end = end;
            this.info = info;
        }
    }
}
