/*
 * Inflates pictures_view_layout for PicturesViewActivity and binds its views through the
 * OnViewChangedNotifier mechanism of AndroidAnnotations. onCreate makes this instance's notifier
 * current, registers the activity as its listener, runs the base onCreate (which only stores the
 * saved Bundle), puts the previous notifier back and then sets the layout. Each setContentView
 * overload notifies the helper, which calls onViewChanged. That method looks up every view field
 * the base class declares and then calls setupView, so setupView runs after the lookups and runs
 * again on each layout change.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PicturesViewActivity_ extends PicturesViewActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier helper = new OnViewChangedNotifier();

    public void onCreate(Bundle savedInstanceState) {
        // Registration must happen while this.helper is current; otherwise the listener would be
        // added to a different notifier and onViewChanged would not fire for this activity.
        OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(this.helper);
        this.registerHelper(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousHelper);
        this.setContentView(R.layout.pictures_view_layout);
    }

    /**
     * HasViews lookup that onViewChanged uses to find views in the inflated layout.
     */
    public <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    private void registerHelper(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Every overload notifies the helper, so a new layout rebinds all fields and reruns setupView.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.helper.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.helper.notifyViewChanged(this);
    }

    public void setContentView(View view) {
        super.setContentView(view);
        this.helper.notifyViewChanged(this);
    }

    public void onViewChanged(HasViews hasViews) {
        this.recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.pictures_view_recycler);
        this.senderNameText = (TextView) hasViews.internalFindViewById(R.id.sender_name);
        this.dateText = (TextView) hasViews.internalFindViewById(R.id.date_sent);
        this.titleText = (TextView) hasViews.internalFindViewById(R.id.main_title);
        this.subtitleText = (TextView) hasViews.internalFindViewById(R.id.main_subtitle);
        this.backButton = hasViews.internalFindViewById(R.id.pictures_toolbar_back_button);
        this.resendContainer = hasViews.internalFindViewById(R.id.toolbar_resend_container);
        this.shareContainer = hasViews.internalFindViewById(R.id.toolbar_share_container);
        this.additionalContainer = hasViews.internalFindViewById(R.id.toolbar_additional_container);
        this.bottomContainer = hasViews.internalFindViewById(R.id.ll_bottom_container);
        this.toolbar = hasViews.internalFindViewById(R.id.pictures_view_toolbar);
        // Called last so that presenter creation, text restoration and the click handlers in
        // setupView find the fields assigned. A lookup for an id missing from the layout leaves
        // that field null.
        this.setupView();
    }
}
