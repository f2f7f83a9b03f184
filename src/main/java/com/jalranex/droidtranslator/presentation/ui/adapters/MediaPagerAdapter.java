/*
 * Supplies a fixed two-page pager of GalleryFragment instances, each built from its page index and
 * the shared source path. Page 0 is titled for images and page 1 for videos, with both titles read
 * from string resources.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.fragments.GalleryFragment;

public class MediaPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "TAG_" + MediaPagerAdapter.class.getSimpleName();

    private Context context;
    private String sourcePath;

    public MediaPagerAdapter(FragmentManager fm, Context context, String sourcePath) {
        super(fm);
        this.context = context;
        this.sourcePath = sourcePath;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem position = " + position);
        // FragmentPagerAdapter calls this only when the page's fragment is not already held by the
        // FragmentManager, so it does not run on every swipe.
        return GalleryFragment.newInstance(position, sourcePath);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.tab_name_images);
            case 1:
                return context.getResources().getString(R.string.tab_name_videos);
            default:
                // Not reached while getCount returns 2.
                return "";
        }

    }

    @Override
    public int getCount() {
        // Must match the positions handled in getPageTitle.
        return 2;
    }
}
