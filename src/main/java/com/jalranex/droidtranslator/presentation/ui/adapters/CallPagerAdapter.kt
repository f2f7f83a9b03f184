/*
 * Supplies the call screen's two pager pages and builds their tab header views: subtitles at
 * position 0 and the call menu at position 1. Both page fragments get the same presenter, user and
 * account login that were passed to the adapter, so they work through one shared presenter.
 * getItem first looks for a fragment the fragment manager already holds and builds a new one only
 * when none is found. Tab icons and titles come from parallel arrays indexed by position, so their
 * order must match the page order in getItem.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.call.presenter.CallMenuPresenter
import com.jalranex.droidtranslator.presentation.ui.fragments.call.CallMenuFragment
import com.jalranex.droidtranslator.presentation.ui.fragments.call.CallSubtitlesFragment

class CallPagerAdapter(
    private val context: Context,
    private val callPresenter: CallMenuPresenter,
    private val fragmentManager: FragmentManager,
    private val user: User,
    private val accountLogin: String
) : FragmentPagerAdapter(fragmentManager) {
    private val tabIcons = intArrayOf(R.drawable.ic_call_subtitle_selector, R.drawable.ic_call_menu_selector)
    /**
     * The titles are read from resources once, when the adapter is built.
     */
    private val tabTitles = arrayOf(context.getString(R.string.call_subtitles), context.getString(R.string.call_menu_title))
    /**
     * The tag copies the one FragmentPagerAdapter gives fragments it adds: the call screen's pager
     * is R.id.call_view_pager, and item ids equal positions.
     */
    override fun getItem(position: Int): Fragment {
        // avoids recreating existing fragments on adapter reattaching stage
        return fragmentManager.findFragmentByTag("android:switcher:" + R.id.call_view_pager + ":" + position) ?:
                if (position == 0) CallSubtitlesFragment.newInstance(callPresenter, user, accountLogin)
                else CallMenuFragment.newInstance(callPresenter, user, accountLogin)

    }
    /**
     * Must stay equal to the sizes of tabIcons and tabTitles, because createTabView indexes both
     * arrays directly by position.
     */
    override fun getCount(): Int = 2

    fun createTabView(position: Int): View {
        // The view is inflated with no parent, so the root layout params are not applied until the
        // caller attaches the returned view.
        val tab = LayoutInflater.from(context).inflate(R.layout.call_tab, null, false)
        val iconView: ImageView = tab.findViewById(R.id.tab_icon)
        iconView.setImageResource(tabIcons[position])
        val titleTextView: TextView = tab.findViewById(R.id.tab_title)
        titleTextView.text = tabTitles[position]
        return tab
    }

    companion object
}
