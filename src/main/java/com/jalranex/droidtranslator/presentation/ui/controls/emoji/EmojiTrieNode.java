/*
 * One node of the emoji trie, with children keyed by the next UTF-16 char and the info of the
 * emoji that ends at this node, if any. EmojiTrie builds paths with getOrCreateChild and marks
 * each path's last char with setChildInfo.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

/*package*/ final class EmojiTrieNode {

    final android.support.v4.util.SparseArrayCompat<EmojiTrieNode> children;
    private EmojiSpriteInfo info;

    EmojiTrieNode(EmojiSpriteInfo info) {
        this.children = new android.support.v4.util.SparseArrayCompat<>();
        this.info = info;
    }

    EmojiTrieNode child(char c) {
        return children.get(c);
    }

    EmojiSpriteInfo getInfo() {
        return info;
    }

    void setInfo(EmojiSpriteInfo info) {
        this.info = info;
    }

    EmojiTrieNode getOrCreateChild(char character) {
        EmojiTrieNode node = children.get(character);
        if (node == null) {
            node = new EmojiTrieNode(null);
            children.put(character, node);
        }
        return node;
    }

    /**
     * A second emoji with the same chars replaces the earlier info. An existing node keeps its
     * children, so longer emoji that pass through it stay reachable.
     */
    void setChildInfo(char character, EmojiSpriteInfo info) {
        EmojiTrieNode node = children.get(character);
        if (node == null) {
            children.put(character, new EmojiTrieNode(info));
        } else {
            node.setInfo(info);
        }
    }
}
