/*
 * Toolbar with an optional icon button, a title and an optional text button, inflated from
 * general_toolbar_layout. Styled attributes decide at construction which buttons appear and what
 * they show. The setters change the title, the button text, visibility and click handling
 * afterwards, with click handlers given as Kotlin functions wrapped in FunctionClickListener.
 */
package com.jalranex.droidtranslator.presentation.ui.controls

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.View
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.Styleables

class ToolbarView(context: Context?, attributeSet: AttributeSet?) : ConstraintLayout(context, attributeSet) {

    /**
     * Sentinel meaning the attribute was not given in XML.
     */
    private val noResource = -1
    private var mainIconRes = noResource
    private var titleRes = noResource
    private var secondaryTextRes = noResource
    private var mainButton: AppCompatImageView
    private var titleView: AppCompatTextView
    private var secondaryButton: AppCompatTextView

    init {
        // Attaches the layout to this view, which must happen before the findViewById calls below.
        inflate(context, R.layout.general_toolbar_layout, this)
        // A null context throws here. The indices follow the order of the Styleables array, with 0
        // the main icon, 1 the secondary text and 2 the title; reordering that array would swap
        // these values.
        context!!.theme.obtainStyledAttributes(attributeSet, Styleables.ToolbarStyleables.ToolbarView, 0, 0).also {
            try {
                mainIconRes = it.getResourceId(0, noResource)
                titleRes = it.getResourceId(2, noResource)
                secondaryTextRes = it.getResourceId(1, noResource)
            } finally {
                // The TypedArray must be recycled once read, and finally does so even if a lookup
                // throws.
                it.recycle()
            }
        }
        mainButton = findViewById(R.id.btnMain)
        titleView = findViewById(R.id.tvTitle)
        secondaryButton = findViewById(R.id.btnSecondary)
        if (mainIconRes != noResource) {
            mainButton.setImageResource(mainIconRes)
            mainButton.visibility = View.VISIBLE
        } else {
            mainButton.visibility = View.GONE
        }
        // Without a title attribute the text set in the layout stays.
        if (titleRes != noResource) {
            titleView.setText(titleRes)
        }
        if (secondaryTextRes != noResource) {
            secondaryButton.setText(secondaryTextRes)
            secondaryButton.visibility = View.VISIBLE
        } else {
            secondaryButton.visibility = View.GONE
        }
    }

    /**
     * resId must name a string resource.
     */
    fun setTitleText(resId: Int) {
        titleView.setText(resId)
    }

    /**
     * Also shows the button, even if the constructor hid it for lack of text.
     */
    fun setSecondaryButtonText(resId: Int) {
        secondaryButton.setText(resId)
        secondaryButton.visibility = View.VISIBLE
    }

    fun setSecondaryButtonVisibility(visible: Boolean) {
        if (visible) secondaryButton.visibility = View.VISIBLE
        else secondaryButton.visibility = View.GONE
    }

    /**
     * Null removes any click listener; otherwise the function is wrapped so it receives the
     * clicked view.
     */
    fun setMainButtonClickListener(listener: ((View)->Unit)?) {
        mainButton.setOnClickListener(if (listener == null) null else FunctionClickListener(listener))
    }

    fun setSecondaryButtonClickListener(listener: ((View)->Unit)?) {
        secondaryButton.setOnClickListener(if (listener == null) null else FunctionClickListener(listener))
    }

}
