/*
 * Binds AlbumActivity's recycler and layout fields from the inflated layout and then runs
 * setupViews. init_ registers this activity with its own OnViewChangedNotifier while that notifier
 * is current, and each setContentView override notifies it, which calls onViewChanged.
 * AlbumActivity.onCreate calls setContentView itself before it reads the extras. So setupViews
 * runs once inside super.onCreate and again after it, when bucket and mediaType have been set.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalranex.droidtranslator.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlbumActivity_
    extends AlbumActivity
    implements HasViews, OnViewChangedListener
{


    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to whichever notifier is current, so this one is swapped in
        // for that span and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.album_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; the caller's expected view type decides T.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(((OnViewChangedListener) this));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(((HasViews) this));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(((HasViews) this));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(((HasViews) this));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        chosenRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.album_chosen_images_recycler_view));
        imagesRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.album_images_recycler_view));
        parentLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.gallery_parent_layout));
        setupViews();
    }

}
