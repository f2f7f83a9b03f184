/*
 * Provides the pages of a seven-step start guide, each page holding a title and a text taken from
 * two parallel string-resource arrays at the same index. Pages are inflated when the pager
 * requests them and removed when it discards them. The inflated view itself serves as the page
 * key, which isViewFromObject compares by identity.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalranex.droidtranslator.R

class StartGuidePagerAdapter(private val mContext: Context) : PagerAdapter() {
    private val titleResIds = arrayOf(R.string.start_guide_title_1, R.string.start_guide_title_2, R.string.start_guide_title_3,
            R.string.start_guide_title_4, R.string.start_guide_title_5, R.string.start_guide_title_6, R.string.start_guide_title_7)
    private val textResIds = arrayOf(R.string.start_guide_text_1, R.string.start_guide_text_2, R.string.start_guide_text_3,
            R.string.start_guide_text_4, R.string.start_guide_text_5, R.string.start_guide_text_6, R.string.start_guide_text_7)

    /**
     * The count follows the titles only, so textResIds must be at least as long, or
     * instantiateItem fails on the last positions.
     */
    override fun getCount(): Int = titleResIds.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The view is inflated with no parent, so the layout's root layout params are not applied.
        val view = inflater.inflate(R.layout.start_guide_item_layout, null)
        view?.findViewById<TextView>(R.id.tv_title)?.let {
            it.setText(titleResIds[position])
        }
        view?.findViewById<TextView>(R.id.tv_text)?.let {
            it.setText(textResIds[position])
        }
        (container as ViewPager).addView(view, 0)
        return view!!
    }

    /**
     * The key object is the view returned by instantiateItem, so the cast to View always holds for
     * this adapter.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as View)
    }
}
