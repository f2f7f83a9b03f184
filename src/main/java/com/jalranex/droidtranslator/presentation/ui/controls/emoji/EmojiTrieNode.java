package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

/*package*/ final class EmojiTrieNode {

    final android.support.v4.f.n<EmojiTrieNode> children;
    /**
     * Non-null only on nodes where an added emoji ends; path-only nodes keep null.
     */
    private EmojiSpriteInfo info;

    EmojiTrieNode(EmojiSpriteInfo info) {
        this.children = new android.support.v4.f.n<>();
        this.info = info;
    }

    EmojiTrieNode child(char c) {
        return children.a(c);
    }

    EmojiSpriteInfo getInfo() {
        return info;
    }

    void setInfo(EmojiSpriteInfo info) {
        this.info = info;
    }

    EmojiTrieNode getOrCreateChild(char character) {
        EmojiTrieNode node = children.a(character);
        if (node == null) {
            node = new EmojiTrieNode(null);
            children.b(character, node);
        }
        return node;
    }

    /**
     * An existing node keeps its children and only gets the info, so adding a prefix after a
     * longer emoji keeps the longer path.
     */
    void setChildInfo(char character, EmojiSpriteInfo info) {
        EmojiTrieNode node = children.a(character);
        if (node == null) {
            children.b(character, new EmojiTrieNode(info));
        } else {
            node.setInfo(info);
        }
    }
}
