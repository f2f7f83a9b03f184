/*
 * Binds views for YouGiverChoosePresenteeActivity through AndroidAnnotations'
 * OnViewChangedNotifier. During onCreate, this notifier is made current and the activity registers
 * itself as its listener, then the base onCreate runs and the previous notifier is restored.
 * Inflating the layout afterwards triggers onViewChanged through the overridden setContentView.
 * onViewChanged assigns the nine view fields and then calls initPresenter, so the presenter always
 * starts with the views already bound.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class YouGiverChoosePresenteeActivity_
    extends YouGiverChoosePresenteeActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier stays current only around the base onCreate, so the registration in
        // injectExtras_ attaches this activity to it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectExtras_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Layout inflation happens after the base onCreate and triggers onViewChanged through the
        // override below.
        setContentView(R.layout.yougiver_presentee_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a wrong target type fails with ClassCastException at the assignment.
        return ((T)findViewById(id));
    }

    private void injectExtras_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies, so replacing the content rebinds the fields and
        // calls initPresenter again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // All fields are assigned before initPresenter, because the presenter's callbacks such as
        // setBackIcon dereference them.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.yougiver_toolbar));
        searchContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.yougiver_toolbar_search_container));
        clearButton = ((RelativeLayout) hasViews.internalFindViewById(R.id.select_contacts_toolbar_clear));
        searchEditText = ((EditText) hasViews.internalFindViewById(R.id.search_edit_text));
        titleView = ((TextView) hasViews.internalFindViewById(R.id.tv_title));
        presenteeList = ((RecyclerView) hasViews.internalFindViewById(R.id.rv_presentee));
        progressContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.progress_bar_container));
        tutorialContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.fl_tutorial_container));
        tvGotIt = ((TextView) hasViews.internalFindViewById(R.id.tv_got_it));
        // Creates the presenter and starts loading contacts.
        initPresenter();
    }

}
