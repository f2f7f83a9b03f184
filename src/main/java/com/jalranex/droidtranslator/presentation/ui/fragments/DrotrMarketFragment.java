/*
 * Loads two bundled images into image views with 7 dp rounded corners through Glide, and opens
 * DialogsActivity from openMeetup after logging an analytics event. loadImages needs both image
 * fields set and a context attached, since each Glide request is tied to getContext().
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.drotrlocal.ui.activity.DialogsActivity;

public class DrotrMarketFragment extends Fragment {

    ImageView meetupImage;

    ImageView overlayImage;

    void loadImages() {

        Glide.with(getContext())
                .load(R.drawable.drotr_meetup)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(AppUtils.dpToPx(7, getContext()))))
                .into(meetupImage);

        Glide.with(getContext())
                .load(R.drawable.overlay)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(AppUtils.dpToPx(7, getContext()))))
                .into(overlayImage);
    }

    void openMeetup() {
        AnalyticsTracker.getInstance().sendEvent("other", "Open DROTR Meetup", "DrotrMarketFragment");
        // The launch is posted to the calling thread's looper, so it runs after the current
        // message finishes instead of inside it.
        new Handler().post(() -> {
            Intent intent = new Intent(getContext(), DialogsActivity.class);
            startActivity(intent);
        });
    }
}
