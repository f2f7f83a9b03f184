/*
 * Supplies the pages of an emoji pager. Position 0 is always an EmojiFragment, and each later
 * position p shows PagerItem p - 1 as a PageFragment built from that item's key and data.
 * getIconResource uses the same offset so that icons match pages, and every page title is an empty
 * string.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.adapters.stickers.items.PagerItem;
import com.jalranex.droidtranslator.presentation.ui.fragments.EmojiFragment;
import com.jalranex.droidtranslator.presentation.ui.fragments.PageFragment;

import java.util.List;

public class EmojiPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

    private final List<PagerItem> pagerItems;
    private final int pageCount;

    public EmojiPagerAdapter(FragmentManager fm, List<PagerItem> pagerItems) {
        super(fm);
        this.pagerItems = pagerItems;
        // One extra page for the fixed first page; e.g. 3 pager items give 4 pages. The count is
        // fixed here, so later changes to pagerItems do not change getCount.
        this.pageCount = pagerItems.size() + 1;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return EmojiFragment.newInstance();
        }

        // Example: position 2 maps to pagerItems.get(1).
        return PageFragment.newInstance(pagerItems.get(position - 1).getPageKey(), pagerItems.get(position - 1).getPageData());
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    public int getIconResource(int position) {
        if (position == 0) {
            return R.drawable.smile_icon;
        }
        // Same offset as getItem, so icon p belongs to page p.
        PagerItem item = pagerItems.get(position - 1);
        return item.getIconResource();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }



}
