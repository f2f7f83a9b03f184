/*
 * A plain View that reports every touch and generic motion event reaching it to an OnStartListener
 * before normal dispatch. Both dispatch overrides call onUserAction and then defer to the
 * platform, so the listener never changes whether an event is handled.
 */
package com.jalranex.droidtranslator.presentation.ui.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalranex.droidtranslator.callbacks.OnStartListener;

public class TouchDetectorView extends View {

    private OnStartListener userActionListener;

    public TouchDetectorView(Context context) {
        super(context);
    }

    public TouchDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchDetectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public TouchDetectorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setUserActionListener(OnStartListener listener) {
        userActionListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Fires for each event in a gesture, such as every move, not only for its start.
        if (this.userActionListener != null) {
            this.userActionListener.onUserAction();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (this.userActionListener != null) {
            this.userActionListener.onUserAction();
        }
        // Generic motion events are non-touch input such as mouse hover or scroll wheel movement,
        // so those also count as user action.
        return super.dispatchGenericMotionEvent(event);
    }
}
