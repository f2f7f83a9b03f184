/*
 * Builds the sticker library screen: a ViewPager of sticker sets linked to a TabLayout. The
 * is_woman argument, read in onAttach, decides which set comes first. onViewCreated fills the
 * pager and reports page selections to analytics. It then sets tab icons from the adapter and
 * attaches StickersTabsBehavior to the tab layout.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.behaviors.StickersTabsBehavior;
import com.jalranex.droidtranslator.presentation.ui.adapters.EmojiPagerAdapter;
import com.jalranex.droidtranslator.presentation.ui.adapters.stickers.items.ManSticker;
import com.jalranex.droidtranslator.presentation.ui.adapters.stickers.items.WomanSticker;
import com.jalranex.droidtranslator.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class SmilesStickersFragment extends Fragment {

    /**
     * Stays false when there are no arguments or the key is absent.
     */
    private boolean isWoman = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            isWoman = bundle.getBoolean("is_woman", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stickers_library, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager  pager = view.findViewById(R.id.stickers_pager);
        // A raw List is used because WomanSticker and ManSticker are placed in the same list.
        List items = new ArrayList<>();
        // With isWoman true the list is [WomanSticker, ManSticker]; with false it is [ManSticker,
        // WomanSticker]. The matching set always takes the first slot.
        items.add(isWoman ? new WomanSticker() : new ManSticker());
        items.add(isWoman ? new ManSticker() : new WomanSticker());
        EmojiPagerAdapter adapter = new EmojiPagerAdapter(getChildFragmentManager(), items);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // The same event is sent on every onPageSelected call, whatever the position.
                AnalyticsTracker.getInstance().sendEvent("chat", "ChooseStickerSet", "StickersAndEmojiFragment");
            }
        });


        TabLayout tabs = view.findViewById(R.id.stickers_tab_layout);
        // setupWithViewPager builds the tabs from the pager adapter, so the icons below must be
        // set after this call.
        tabs.setupWithViewPager(pager);
        // The first tab icon is tinted with the primary color
        Drawable icon = DrawableCompat.wrap(getResources().getDrawable(adapter.getIconResource(0)));
        DrawableCompat.setTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
        tabs.getTabAt(0).setIcon(icon);
        // getTabAt returns null for an index that has no tab, so these lines assume the adapter
        // yields at least three pages.
        tabs.getTabAt(1).setIcon(adapter.getIconResource(1));
        tabs.getTabAt(2).setIcon(adapter.getIconResource(2));

        // The cast requires the tab layout's parent to be a CoordinatorLayout; otherwise it throws
        // a ClassCastException.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) tabs.getLayoutParams();
        layoutParams.setBehavior(new StickersTabsBehavior());
    }
}
