/*
 * Subclass that binds views and click handlers for VideoPickerActivity using AndroidAnnotations'
 * view-change notification. onCreate installs its own notifier, registers itself as the listener,
 * runs the base onCreate (which starts video capture), restores the previous notifier, and then
 * inflates the layout. Each setContentView override fires notifyViewChanged, which calls
 * onViewChanged. That method looks up the video view, the button container and the two buttons,
 * attaches the OK and cancel handlers, and finally calls setupPlayer.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.jalranex.droidtranslator.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VideoPickerActivity_
    extends VideoPickerActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectExtras_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout runs the overridden setContentView, which triggers onViewChanged
        // and binds the fields.
        setContentView(R.layout.video_picker_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type decides the result, and a mismatched view type
        // fails with ClassCastException where it is assigned.
        return ((T)findViewById(id));
    }

    private void injectExtras_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three setContentView overloads notify, so the views are rebound whenever the content
        // view is replaced.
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
        // Fields are assigned before setupPlayer runs, because setupPlayer uses videoView.
        videoView = ((VideoView) hasViews.internalFindViewById(R.id.video_picker_video_view));
        buttonContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.video_picker_button_container));
        View view_okButton = hasViews.internalFindViewById(R.id.video_picker_ok_button);
        View view_cancelButton = hasViews.internalFindViewById(R.id.video_picker_cancel_button);
        // If a button is missing from the layout, its handler is simply not attached.
        if (view_okButton!= null) {
            view_okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    waitAndFinish();
                }

            }
            );
        }
        if (view_cancelButton!= null) {
            view_cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    retryCapture();
                }

            }
            );
        }
        // Runs last, once videoView and buttonContainer are bound.
        setupPlayer();
    }

}
