/*
 * Hosts a media gallery: a ViewPager with image and video tabs supplied by MediaPagerAdapter,
 * optionally limited to one contact's login. No views are looked up in onCreate. The
 * MyGalleryActivity_ subclass sets the layout, assigns viewPager and tabLayout, and only then
 * calls setupGallery, so setupGallery must not run before those fields are set. Both static intent
 * builders target that subclass.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.adapters.MediaPagerAdapter;
import com.jalranex.droidtranslator.util.AnalyticsTracker;

public class MyGalleryActivity extends AppCompatActivity {

    private static final String logTag = "TAG_" + MyGalleryActivity.class.getSimpleName();

    /**
     * Package-private so the subclass can assign it once the layout is set.
     */
    ViewPager viewPager;

    TabLayout tabLayout;

    private TextView titleView;

    private Toolbar toolbar;
    private MediaPagerAdapter pagerAdapter;
    private static final String P_EXTRA_EXIT = "MyGalleryActivity.Extra_Exit";
    private static final String P_EXTRA_LOGIN = "MyGalleryActivity.Extra_Contact_Login";
    private String contactLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent initialIntent = getIntent();
        // An exit intent finishes the activity as soon as it is created.
        if (initialIntent.getBooleanExtra(P_EXTRA_EXIT, false)) {
            finish();
        }
        // When the extra is absent, contactLogin stays null and the adapter receives null.
        if (initialIntent.hasExtra(P_EXTRA_LOGIN)) {
            contactLogin = initialIntent.getStringExtra(P_EXTRA_LOGIN);
        }
    }

    /**
     * The pager is set up before the toolbar. Both rely on the layout already being set.
     */
    void setupGallery() {
        setupPager();
        setupToolbar(getString(R.string.my_gallery_title));
        setSupportActionBar(toolbar);
    }

    private void setupToolbar(String toolbarTitle) {
        toolbar = findViewById(R.id.gallery_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        titleView = (TextView) findViewById(R.id.gallery_toolbar_title);
        titleView.setText(toolbarTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    private void setupPager() {
        // The contact login, possibly null, decides whose media the adapter pages through.
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager(), this, contactLogin);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setVisibility(View.VISIBLE);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab param1) {
                // Position 0 logs an images-tab analytics event and any other position logs a
                // videos-tab event, then the pager follows the tab.
                if (param1.getPosition() == 0) {
                    AnalyticsTracker.getInstance().sendEvent("chat", "Images tab selected", "GalleryFragment");
                } else {
                    AnalyticsTracker.getInstance().sendEvent("chat", "Videos tab selected", "GalleryFragment");
                }
                viewPager.setCurrentItem(param1.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab param1) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab param1) {
            }
        });

        // setupWithViewPager rebuilds the tabs from the adapter, so titles and fonts are applied
        // after it. Titles are set only for the first two pages.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(pagerAdapter.getPageTitle(0));
        tabLayout.getTabAt(1).setText(pagerAdapter.getPageTitle(1));
        Typeface containerTypeFace = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        applyTabFont(tabLayout, containerTypeFace);
        // Keeping as many off-screen pages as there are pages means no tab's fragment is destroyed
        // when switching.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setCurrentItem(0);
    }

    /**
     * With CLEAR_TOP, the activities above an existing gallery are removed and the gallery is
     * recreated. onCreate then sees the exit extra and finishes.
     */
    public static Intent createExitIntent(Activity activity) {
        Intent intent = new Intent(activity, MyGalleryActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(P_EXTRA_EXIT, true);
        return intent;
    }

    public static Intent createContactIntent(Activity activity, String contactLogin) {
        Intent intent = new Intent(activity, MyGalleryActivity_.class);
        intent.putExtra(P_EXTRA_LOGIN, contactLogin);
        return intent;
    }

    /**
     * Walks the TabLayout's first child (the strip of tab views) and the direct children of each
     * tab, setting the typeface on every TextView found. TextViews nested deeper are not reached.
     */
    private void applyTabFont(TabLayout tabLayout, Typeface typeface) {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(typeface, Typeface.NORMAL);
                }
            }
        }
    }
}
