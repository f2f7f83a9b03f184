/*
 * Callbacks the emoji picker sends for selections, backspace presses and updates.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

public interface EmojiPickerListener {
    void onPickerUpdated();

    void onEmojiSelected(String emoji);

    void onBackspaceClicked();
}
