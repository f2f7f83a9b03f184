/*
 * A ScrollView that never measures taller than a configured pixel height. The constructors that
 * take attributes read maxHeight from the styled attributes. onMeasure then replaces the parent's
 * height constraint with an at-most spec of that value.
 */
package com.jalranex.droidtranslator.presentation.ui.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.jalranex.droidtranslator.Styleables;

public class MaxHeightScrollView extends ScrollView {

    /**
     * Stays 0 when the view is built with only a Context or with null attrs, which limits the
     * measured height to zero.
     */
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @TargetApi(21)
    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleables.ToolbarStyleables.MaxHeightScrollView);
            // Falls back to 200 pixels when the attribute at index 0 is absent.
            maxHeight = a.getDimensionPixelSize(0, 200);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming height spec is discarded, so even an exact height from the parent larger
        // than maxHeight is capped. Content shorter than maxHeight can still measure smaller.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
