/*
 * A MediaController that calls the given VisibilityListener's onShow or onHide after each show or
 * hide runs its normal behaviour. The listener is called without a null check, so one must always
 * be supplied.
 */
package com.jalranex.droidtranslator.util;

import android.content.Context;
import android.widget.MediaController;

import com.jalranex.droidtranslator.callbacks.VisibilityListener;

public class VisibilityMediaController extends MediaController {

    private VisibilityListener listener;
    public VisibilityMediaController(Context context, VisibilityListener visibilityListener) {
        super(context);
        listener = visibilityListener;
    }

    @Override
    public void show() {
        super.show();
        listener.onShow();
    }

    @Override
    public void hide() {
        super.hide();
        listener.onHide();
    }
}
