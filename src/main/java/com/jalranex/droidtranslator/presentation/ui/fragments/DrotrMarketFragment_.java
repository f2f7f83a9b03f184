/*
 * Binds the market screen's views and click handling onto DrotrMarketFragment. onCreate registers
 * this fragment with its own OnViewChangedNotifier, and onCreateView keeps the root view.
 * onViewCreated then fires that notifier, so onViewChanged can look up the logo, shadow and
 * container through internalFindViewById. onDestroyView drops the root and both bound images so
 * that nothing outlives the view.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalranex.droidtranslator.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DrotrMarketFragment_
    extends DrotrMarketFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Each instance holds its own notifier, so notifyViewChanged reaches only the listeners
     * registered while this fragment's onCreate ran.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in only while injection and super.onCreate run, so the
        // registration attaches this fragment to its own notifier. The previous notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectAnnotations(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before a view exists or after onDestroyView() clears it, so every lookup in
        // onViewChanged may yield null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view wins if it returns one; drotr_market_fragment_layout is inflated
        // only when it returns null. The result is kept as the root for later lookups.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.drotr_market_fragment_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root makes internalFindViewById return null until the next onCreateView,
        // and the image fields are cleared with it.
        contentView_ = null;
        meetupImage = null;
        overlayImage = null;
    }

    private void injectAnnotations(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, when contentView_ has already been set by onCreateView,
        // so the lookups in onViewChanged search the current view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Either image may be null if the layout lacks its id, and nothing here checks for that.
        meetupImage = ((ImageView) hasViews.internalFindViewById(R.id.market_meet_up_logo));
        overlayImage = ((ImageView) hasViews.internalFindViewById(R.id.market_meet_up_inner_shadow));
        View containerView = ((View) hasViews.internalFindViewById(R.id.market_meet_up_container));
        // The click handler is attached only when the container id is present, and a click calls
        // openMeetup on this fragment.
        if (containerView != null) {
            containerView .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DrotrMarketFragment_.this.openMeetup();
                }

            }
            );
        }
        // loadImages runs last, after both image fields have been assigned for the current view.
        loadImages();
    }

}
