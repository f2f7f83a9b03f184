/*
 * Infers soft keyboard show and hide from layout passes by comparing, on each global layout, the
 * root view height with the watched view's height. The first difference seen becomes the baseline.
 * A larger difference reports the keyboard as shown, with that difference as its height, and a
 * return to exactly the baseline reports it hidden. keyboardShown keeps each callback from
 * repeating until the other state is reached. The caller must register this on a view tree
 * observer for it to receive layouts.
 */
package com.jalranex.droidtranslator.presentation.ui.controls;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityDetector implements ViewTreeObserver.OnGlobalLayoutListener{

    public interface KeyboardVisibilityCallback {
        void onKeyboardShown(int keyboardHeight);
        void onKeyboardHidden();
    }

    private View watchedView;
    private KeyboardVisibilityCallback callback;
    private int viewHeight;
    private int keyboardHeight;
    private int baseHeight;
    private boolean firstLayout;
    private boolean keyboardShown;

    public KeyboardVisibilityDetector(View view, KeyboardVisibilityCallback callbackObj) {
        watchedView = view;
        callback = callbackObj;
        // Holds -1 until a keyboard is first detected.
        keyboardHeight = -1;
        baseHeight = 0;
        firstLayout = true;
        keyboardShown = false;
    }

    @Override
    public void onGlobalLayout() {
        int heightDiff = watchedView.getRootView().getHeight() - watchedView.getHeight();

        Log.d("Keyboard Size", "Size: " + heightDiff);

        // The first measured difference is taken as the baseline without keyboard
        if(this.firstLayout) {
            this.firstLayout = false;
            this.baseHeight = heightDiff;

        }
        // With a baseline of 120 and then a difference of 900, this calls onKeyboardShown(900), a
        // height that includes the baseline. Later larger values call nothing until the difference
        // is back to 120. A difference below the baseline triggers neither branch.
        if (heightDiff > this.baseHeight && !this.keyboardShown) {
            keyboardHeight = heightDiff;
            viewHeight = watchedView.getHeight();
            keyboardShown = true;
            callback.onKeyboardShown(keyboardHeight);
        } else if (heightDiff == this.baseHeight && keyboardShown) {
            keyboardShown = false;
            callback.onKeyboardHidden();
        }
    }
}
