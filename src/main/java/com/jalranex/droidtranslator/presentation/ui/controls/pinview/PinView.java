package com.jalranex.droidtranslator.presentation.ui.controls.pinview;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The confirmation-code field: a plain edit text whose text turns red while the entered code is
 * marked wrong.
 */
public class PinView extends AppCompatEditText {

    private final int normalColor;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalColor = getCurrentTextColor();
    }

    public void setError(boolean error) {
        setTextColor(error ? Color.parseColor("#E53935") : normalColor);
    }
}
