/*
 * Hosts the contact tabs inside a sliding-up panel. onCreateView inflates the panel, wires the
 * invite and add-contact buttons and checks READ_CONTACTS: when it is granted, or below API 23,
 * the ViewPager and tabs are built at once; otherwise a permission block is shown whose button
 * requests the permission, and onRequestPermissionsResult builds the pager when the request is
 * granted. Search text from onResult is passed on to the current tab's fragment, and the panel's
 * slide position is reported to a SeekListener host. The fragment is registered on EventBus from
 * attach to detach so that contact change and merge events can stop the swipe-refresh indicator.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.contacts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.ResultListener;
import com.jalranex.droidtranslator.callbacks.SeekListener;
import com.jalranex.droidtranslator.model.events.contacts.UserMergeEvent;
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.presentation.ui.activities.AddContactActivity;
import com.jalranex.droidtranslator.presentation.ui.adapters.BlockedViewPager;
import com.jalranex.droidtranslator.presentation.ui.adapters.ContactsPagerAdapter;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.TabFontUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactsHostFragment extends Fragment implements ResultListener {

    private static final String TAG = "TAG_" + ContactsHostFragment.class.getSimpleName();
    private BlockedViewPager viewPager;
    private TabLayout tabLayout;
    private ContactsPagerAdapter pagerAdapter;
    private boolean filterActive;
    private View permissionContainer;
    private View contentView;
    private View addContactButton;
    private View sendInvitationButton;
    private SlidingUpPanelLayout slidingPanel;
    private View givePermissionButton;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Stays null when the host context does not implement SeekListener; each use is null-checked.
     */
    private SeekListener listener = null;

    public static ContactsHostFragment newInstance() {
        return new ContactsHostFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SeekListener) {
            listener = (SeekListener) context;
        }
        // Paired with unregister in onDetach; both @Subscribe handlers depend on it.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleContactMergeEvent(UserMergeEvent event) {

        // The indicator is stopped only while the fragment is visible and a SwipeRefreshLayout is
        // present.
        if (isVisible() && swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleContactsDataChangedEvent(UsersDataChanged event) {
        if (isVisible() && swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a SlidingUpPanelLayout for this cast to succeed.
        slidingPanel = (SlidingUpPanelLayout) inflater.inflate(R.layout.contacts_fragment_layout, container, false);

        contentView = slidingPanel.findViewById(R.id.sliding_content);
        permissionContainer = slidingPanel.findViewById(R.id.blocked_permission_container);
        givePermissionButton = permissionContainer.findViewById(R.id.btn_give_permission);

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
                // The slide offset runs from 0 (collapsed) to 1 (expanded), so the buttons fade
                // out as the panel opens: at an offset of 0.25 their alpha is 0.75, and at 1 it is
                // 0.
                float alpha = 1 - v;

                addContactButton.setAlpha(alpha);
                sendInvitationButton.setAlpha(alpha);

                if (listener != null) {
                    // Reports the content view's current top y so the host can follow the panel.
                    listener.onChange(contentView.getY());
                }
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState,
                    SlidingUpPanelLayout.PanelState newState) {

            }
        });

        // Either builds the pager now or shows the permission block.
        checkContactsPermission();

        addContactButton = slidingPanel.findViewById(R.id.add_contact);
        sendInvitationButton = slidingPanel.findViewById(R.id.send_invitation);

        sendInvitationButton.setOnClickListener(view -> {
            shareInvite();
        });

        addContactButton.setOnClickListener(view -> {
            if (getActivity() != null) {
                AddContactActivity.start(getActivity());
            }
        });

        return slidingPanel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float screenHeight = metrics.heightPixels;
        int offset = AppUtils.dpToPx(212, getContext());

        // The collapsed panel leaves the offset free at the top: with a 424 px offset on a 1920 px
        // screen, the panel height is 1496 px.
        slidingPanel.setPanelHeight((int) screenHeight - offset);

        if (listener != null) {
            // Integer division, so a 424 px offset reports 212 and an odd offset rounds down.
            listener.onChange(offset / 2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shared by the pager's page changes and by the posted first call in setupViewPager.
     */
    private TabLayout.TabLayoutOnPageChangeListener tabSelectionListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
        @Override
        public void onPageScrollStateChanged(int position) {
            // The argument is the ViewPager scroll state, and 1 is SCROLL_STATE_DRAGGING, so
            // pull-to-refresh is off while the user drags between tabs.
            setSwipeEnabled(position != 1);
        }

        @Override
        public void onPageSelected(int pos) {
            super.onPageSelected(pos);
            // Points the panel at the selected tab's list so that dragging the panel and scrolling
            // the list work together; it needs the page's fragment to have been created already.
            slidingPanel.setScrollableView(pagerAdapter.getCachedFragment(pos).getRecyclerView());
        }
    };

    private void setupViewPager() {
        // Hides the permission block, which is still showing when the pager is built after a
        // grant.
        permissionContainer.setVisibility(View.GONE);

        viewPager = (BlockedViewPager) slidingPanel.findViewById(R.id.contacts_view_pager);
        tabLayout = (TabLayout) slidingPanel.findViewById(R.id.contacts_tab_layout);

        // The page margin is given in pixels.
        viewPager.setPageMargin(20);

        TabFontUtils.applyTabFont(tabLayout, getActivity(), true);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager.addOnPageChangeListener(tabSelectionListener);

        setupTabs();

        // Posted so that the first page is set as the panel's scrollable view after the pager has
        // had a pass to create its fragment, because no page-selected callback fires for the
        // initial page.
        viewPager.post(() -> tabSelectionListener.onPageSelected(0));
    }

    private void setSwipeEnabled(boolean enabled) {
        // Leaves the enabled state alone while a refresh is running, so a refresh in progress is
        // not cut off.
        if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
            swipeRefresh.setEnabled(enabled);
        }
    }


    private void setupTabs() {
        // Uses the child fragment manager, so the tab fragments live and die with this fragment.
        pagerAdapter = new ContactsPagerAdapter(getContext(), getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The tabs are rebuilt from the pager adapter's pages and titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onResult(String value) {
        Log.d("filter_test", "value : " + value);
        // Pull-to-refresh is turned off as soon as a search starts.
        setSwipeEnabled(false);

        if (pagerAdapter != null) {
            // Forwards to the fragment the adapter returns for the current page; that fragment
            // must implement ResultListener, as BaseContactsFragment does, or the cast throws.
            ResultListener fragment = (ResultListener) pagerAdapter
                    .getItem(viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.onResult(value);
            }
        }
        filterActive = true;
    }

    private void shareInvite() {
        if (getContext() != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getResources().getText(R.string.recommend_subject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getContext().getResources().getText(R.string.recommend_body));
            sendIntent.setType("text/plain");
            // Opens the system chooser so the user picks the app that shares the invite subject
            // and body text.
            getContext().startActivity(Intent.createChooser(sendIntent, getString(R.string.miniprofile_button_invite_to_drotr)));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Must match the request code used in showPermissionBlock.
            case 13: {
                for (int i = 0; i < permissions.length; i++) {
                    // Skips any permission that has no grant result, because grantResults can be
                    // shorter than permissions, for example empty when the request is interrupted.
                    if (grantResults.length > i) {
                        String permission = permissions[i];

                        switch (permission) {
                            case Manifest.permission.READ_CONTACTS:
                                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                    // After a grant, the pager is built and the permission block
                                    // is hidden.
                                    setupViewPager();
                                } else {
                                    Toast.makeText(getContext(), R.string.no_permission_contacts, Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void showPermissionBlock() {
        permissionContainer.setVisibility(View.VISIBLE);

        givePermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requested through the fragment, so the answer arrives in this fragment's
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 13);
            }
        });
    }

    private void checkContactsPermission() {

        // Below API 23 permissions are granted at install, so the pager is set up directly. When
        // getContext() is null the check is skipped and the pager is set up as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getContext() != null) {
            boolean canSendNotification = android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

            if (canSendNotification) {
                setupViewPager();
            } else {
                showPermissionBlock();
            }
        } else {
            setupViewPager();
        }
    }
}
