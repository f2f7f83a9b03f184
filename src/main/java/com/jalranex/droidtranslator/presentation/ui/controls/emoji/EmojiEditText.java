/*
 * Runs emoji replacement over the field's whole text after every edit, so emoji characters that
 * are typed or pasted are shown as image spans. The watcher is added when the view is attached to
 * a window and removed on detach, so a detached field stops rewriting its text.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class EmojiEditText extends AppCompatEditText {

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An Editable is a Spannable, so spans are added directly to the field's own text and
            // the returned value can be ignored.
            EmojiManager.getInstance().replaceEmojis(s);
        }
    };

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addTextChangedListener(textWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeTextChangedListener(textWatcher);
        super.onDetachedFromWindow();
    }
}
