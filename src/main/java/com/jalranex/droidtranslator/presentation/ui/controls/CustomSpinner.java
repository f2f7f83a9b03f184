/*
 * Extends the platform Spinner so it reports when its popup opens and closes, and so it fires the
 * item-selected callback even when the same position is selected again. performClick marks the
 * popup open and tells the listener before the platform shows the popup. The popup is treated as
 * closed when this view's window regains focus, which calls dismissPopup. The popupOpen flag is
 * the state these methods share, so isPopupOpen reflects only the clicks and focus returns this
 * view has seen.
 */
package com.jalranex.droidtranslator.presentation.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {

    public interface SpinnerEventsListener {
        void onSpinnerOpened(Spinner spinner);
        void onSpinnerClosed(Spinner spinner);
    }

    /**
     * Set only by performClick and cleared only by dismissPopup.
     */
    private boolean popupOpen = false;
    private SpinnerEventsListener spinnerListener;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, int mode) {
        super(context, mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    @Override
    public boolean performClick() {
        // The flag and callback come before super.performClick, so the listener hears of the
        // opening before the popup is shown.
        popupOpen = true;
        if (spinnerListener != null) {
            spinnerListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    public void setSpinnerEventsListener(SpinnerEventsListener spinnerEventsListener) {
        spinnerListener = spinnerEventsListener;
    }

    /**
     * Only clears the flag and calls the listener; nothing here hides the popup itself.
     */
    public void dismissPopup() {
        popupOpen = false;
        if (spinnerListener != null) {
            spinnerListener.onSpinnerClosed(this);
        }
    }

    public boolean isPopupOpen() {
        return popupOpen;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A focus return while the flag is set counts as the popup having closed. A focus gain
        // with the flag clear, and any focus loss, do nothing.
        if (isPopupOpen() && hasFocus) {
            dismissPopup();
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Compared before super.setSelection, because afterwards the position always matches. The
        // platform skips the selection callback when the position does not change, so it is fired
        // here by hand: selecting position 2 while 2 is selected still calls onItemSelected once.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && this.getOnItemSelectedListener() != null) {
            this.getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        // Same re-firing as the two-argument overload, for callers that pass no animate flag.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && this.getOnItemSelectedListener() != null) {
            this.getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
