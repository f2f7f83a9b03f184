/*
 * Binds DrawerFragment's views and click handlers once its layout exists. During onCreate it swaps
 * in its own view-change notifier so that init_ registers this fragment with it, then restores the
 * previous one. onCreateView inflates drawer_fragment_layout, and onViewCreated fires the
 * notifier; that calls onViewChanged, which looks up each view by id, attaches clicks to the
 * base-class actions and finally calls refreshProfile. onDestroyView clears every view reference
 * so none outlive the view hierarchy.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.jalranex.droidtranslator.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DrawerFragmentImpl
    extends DrawerFragment
    implements HasViews, OnViewChangedListener
{


    /**
     * Root view from onCreateView; it is null before that and after onDestroyView, and every
     * lookup goes through it.
     */
    private View contentView_;

    /**
     * Owned by this instance; only listeners registered while it is swapped in during onCreate
     * receive its view-change call.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must wrap both init_ and super.onCreate, so the registration lands on this
        // fragment's notifier and not on whichever one was current. Restoring it afterward leaves
        // the previous notifier intact for its owner.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists, so lookups before onCreateView or after onDestroyView
        // yield null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base classes do not override onCreateView, so the Fragment default of null leads to
        // inflating the drawer layout here, without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.drawer_fragment_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Each bound field is nulled after the base teardown; the base-class subscribers check
        // getView(), so events arriving later do not touch these fields.
        super.onDestroyView();
        contentView_ = null;
        nameView = null;
        slidingLayout = null;
        slidingContent = null;
        hotFeaturesContainer = null;
        emailView = null;
        avatarView = null;
        autoReplyIcon = null;
        logoutContainer = null;
        headerDivider = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on the listener registered in init_, this fragment, once the view is
        // attached.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup may return null if the id is missing from the layout.
        nameView = ((TextView) hasViews.internalFindViewById(R.id.profile_name));
        slidingLayout = ((SlidingUpPanelLayout) hasViews.internalFindViewById(R.id.sliding_layout));
        slidingContent = hasViews.internalFindViewById(R.id.sliding_content);
        hotFeaturesContainer = hasViews.internalFindViewById(R.id.hot_features_container);
        emailView = ((TextView) hasViews.internalFindViewById(R.id.profile_email));
        avatarView = ((ImageView) hasViews.internalFindViewById(R.id.profile_avatar));
        autoReplyIcon = ((ImageView) hasViews.internalFindViewById(R.id.auto_reply_icon));
        logoutContainer = hasViews.internalFindViewById(R.id.drawer_logout_container);
        headerDivider = hasViews.internalFindViewById(R.id.header_divider);
        // These click targets are needed only for wiring, so they stay local instead of becoming
        // fields.
        View view_drawer_settings_container = hasViews.internalFindViewById(R.id.drawer_settings_container);
        View view_drawer_write_us_container = hasViews.internalFindViewById(R.id.drawer_write_us_container);
        View view_profile_header = hasViews.internalFindViewById(R.id.profile_header);
        View view_drawer_website_container = hasViews.internalFindViewById(R.id.drawer_website_container);
        View view_drawer_share_container = hasViews.internalFindViewById(R.id.drawer_share_container);
        View view_not_disturb_container = hasViews.internalFindViewById(R.id.not_disturb_container);
        View view_auto_reply_container = hasViews.internalFindViewById(R.id.auto_reply_container);
        // Each handler is attached only if its view was found, so a layout without some entry
        // simply lacks that action.
        if (view_drawer_settings_container!= null) {
            view_drawer_settings_container.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DrawerFragmentImpl.this.openSettings();
                }

            });
        }
        if (view_drawer_write_us_container!= null) {
            view_drawer_write_us_container.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DrawerFragmentImpl.this.writeUs();
                }

            });
        }
        if (view_profile_header!= null) {
            view_profile_header.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DrawerFragmentImpl.this.openProfile();
                }

            });
        }
        if (view_drawer_website_container!= null) {
            view_drawer_website_container.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DrawerFragmentImpl.this.openWebsite();
                }

            });
        }
        // The logout entry gets clearAppData, although refreshProfile below hides it.
        if (logoutContainer!= null) {
            logoutContainer.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DrawerFragmentImpl.this.clearAppData();
                }

            });
        }
        if (view_drawer_share_container!= null) {
            view_drawer_share_container.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DrawerFragmentImpl.this.shareApp();
                }

            });
        }
        if (view_not_disturb_container!= null) {
            view_not_disturb_container.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DrawerFragmentImpl.this.toggleDoNotDisturb();
                }

            });
        }
        if (view_auto_reply_container!= null) {
            view_auto_reply_container.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DrawerFragmentImpl.this.openAutoReply();
                }

            });
        }
        // Runs last because it reads the fields assigned above.
        refreshProfile();
    }

}
