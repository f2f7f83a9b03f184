/*
 * Inflates photo_picker_layout for PhotoPickerActivity and binds its views through the
 * OnViewChangedNotifier mechanism of AndroidAnnotations. onCreate registers this activity as
 * listener on its own notifier and runs the base onCreate, which may already launch the camera.
 * setContentView then fires onViewChanged, which assigns previewImage and buttonContainer and
 * wires the OK button to sendPhotoAndFinish and the cancel button to retakePhoto. The views are
 * therefore still unbound while the base onCreate runs.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalranex.droidtranslator.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhotoPickerActivity_ extends PhotoPickerActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier helper = new OnViewChangedNotifier();

    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is current only around registration and the base onCreate, so
        // registerOnViewChangedListener attaches the activity to this.helper; the previous
        // notifier is put back afterwards.
        OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(this.helper);
        this.registerHelper(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousHelper);
        this.setContentView(R.layout.photo_picker_layout);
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
     * Every setContentView overload notifies the helper, so replacing the layout rebinds fields
     * and click listeners against the new views.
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
        this.previewImage = (ImageView) hasViews.internalFindViewById(R.id.photo_picker_image);
        this.buttonContainer = (LinearLayout) hasViews.internalFindViewById(R.id.photo_picker_button_container);
        View view = hasViews.internalFindViewById(R.id.photo_picker_ok_button);
        View view3 = hasViews.internalFindViewById(R.id.photo_picker_cancel_button);
        // A button missing from the layout is skipped and gets no handler.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PhotoPickerActivity_.this.sendPhotoAndFinish();
                }
            });
        }

        if (view3 != null) {
            view3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PhotoPickerActivity_.this.retakePhoto();
                }
            });
        }

    }
}
