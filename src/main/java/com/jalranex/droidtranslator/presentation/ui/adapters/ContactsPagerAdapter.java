/*
 * Supplies the two pages of the contacts pager, all contacts and then selected contacts, together
 * with their titles. getItem and getCachedFragment look a page up under the tag
 * FragmentPagerAdapter gives to attached pages, "android:switcher:" plus the pager id and the
 * position. An existing fragment is therefore reused, and a new one is created only when none is
 * found. The tag matches only if the pager's id is contacts_view_pager.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.fragments.contacts.AllContactsFragment;
import com.jalranex.droidtranslator.presentation.ui.fragments.contacts.BaseContactsFragment;
import com.jalranex.droidtranslator.presentation.ui.fragments.contacts.SelectedContactsFragment;

public class ContactsPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private FragmentManager fragmentManager;
    /**
     * Must match the positions handled in getItem(int) and getPageTitle(int).
     */
    private final int pageCount = 2;

    public ContactsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        fragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
        // Reuse the page fragment the pager has already attached, if any
        Fragment fragment = fragmentManager.findFragmentByTag("android:switcher:" + R.id.contacts_view_pager + ":" + position);
        // Positions other than 0 and 1 return null when no fragment is found.
        if(fragment==null) {
            switch (position) {
                case 0:
                    fragment = AllContactsFragment.newInstance(false);
                    break;
                case 1:
                    fragment = SelectedContactsFragment.newInstance();
                    break;
            }
        }
        return fragment;
    }

    /**
     * Returns null until the page's fragment has been added. The fragment found must be a
     * BaseContactsFragment, or the cast throws ClassCastException.
     */
    public BaseContactsFragment getCachedFragment(int position){
        return (BaseContactsFragment) fragmentManager.findFragmentByTag("android:switcher:" + R.id.contacts_view_pager + ":" + position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 and 1 have no title and return null.
        switch (position) {
            case 0:
                return context.getString(R.string.all_contacts);
            case 1:
                return context.getString(R.string.drotr_contacts);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

}
