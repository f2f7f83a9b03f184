/*
 * An ImageView that shows a sticker's drawable, looked up by name, at a fixed square size once its
 * width is known. The size comes either from setStableSize in dp or from the measured width caught
 * by a one-shot pre-draw listener. setSticker loads at once only when the size is already known;
 * otherwise the pre-draw listener starts the load. Loading resolves the sticker's uri as a
 * drawable resource name and hands the resource to Picasso, whose callback clears the loading
 * flag. Clicks go to a StickerClickListener through a debounce shared by all instances.
 */
package com.jalranex.droidtranslator.presentation.ui.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalranex.droidtranslator.model.StickerModel;
import com.jalranex.droidtranslator.util.AppUtils;

public class StickerImageView extends AppCompatImageView implements View.OnClickListener {

    /**
     * Static, so the 250 ms gate applies across all sticker views: a tap on a second sticker
     * within 250 ms of the last accepted tap is dropped.
     */
    private static long lastClickTime = 0;

    private StickerClickListener stickerClickListener;

    private StickerModel sticker = null;
    /**
     * When true, stableWidth holds the pixel size used for loading.
     */
    private boolean sizeStable = false;
    private boolean loading = false;
    private int stableWidth = 0;
    private boolean loadFailed = false;

    public StickerImageView(Context context) {
        super(context);
        resetState();
    }

    public StickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetState();
    }

    public StickerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resetState();
    }

    private void resetState() {
        this.sizeStable = false;
        this.loading = false;
        this.loadFailed = false;
        // Each constructor reaches this through resetState, so every instance captures its size
        // once.
        setAdjustViewBounds(true);
        registerPreDrawListener();
    }

    public void setStableSize(int stablePixelSize){
        // The value is treated as dp and converted to pixels. Calling this before the first draw
        // keeps the pre-draw listener from replacing the width with the measured one.
        this.stableWidth = AppUtils.dpToPx(stablePixelSize, getContext());
        this.sizeStable = true;
    }

    private void registerPreDrawListener() {

        final StickerImageView view = this;

        getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        // Removed first, so the listener runs on only one draw.
                        getViewTreeObserver().removeOnPreDrawListener(this);
                        view.buildDrawingCache();
                        if (!StickerImageView.this.sizeStable) {
                            StickerImageView.this.sizeStable = true;
                            StickerImageView.this.stableWidth = StickerImageView.this.getMeasuredWidth();
                        }
                        // Covers a sticker that was set before the size was known; the loading
                        // check keeps a second load from starting.
                        if (sticker != null && !loading) {
                            loadSticker();
                        }
                        return true;
                    }
                });
    }

    public void setOnStickerClickListener(StickerClickListener listener) {
        this.stickerClickListener = listener;
    }

    public void setSticker(StickerModel sticker) {
        this.sticker = sticker;
        if (sticker != null) {
            if (sizeStable) {
                loadSticker();
            }
            // A null sticker is stored, but any earlier image and click listener are left as they
            // were.
            setOnClickListener(this);
        }
    }

    private void loadSticker() {
        loading = true;
        // The width is written into the model before the lookup, so the model records the size the
        // image is loaded at.
        this.sticker.setViewWidth(this.stableWidth);
        // getIdentifier returns 0 when no drawable has that name. That marks the load as failed
        // without calling Picasso.
        int imageId = getResources().getIdentifier(this.sticker.getUri(), "drawable", getContext().getPackageName());
        if (imageId != 0) {
            setImageResource(imageId);
            this.loadFailed = false;
        } else {
            this.loadFailed = true;
            this.loading = false;
        }
    }

    @Override
    public void setImageResource(int drawableResId) {

        // Every resource image set on this view goes through Picasso, resized to a stableWidth
        // square. The callback is the only place that clears loading after a successful lookup.
        Picasso.get()
                .load(drawableResId)
                .resize(stableWidth, stableWidth)
                .into(StickerImageView.this, new Callback() {

                    @Override
                    public void onSuccess() {
                        StickerImageView.this.loading = false;
                        StickerImageView.this.loadFailed = false;
                    }

                    @Override
                    public void onError(Exception e) {
                        StickerImageView.this.loadFailed = true;
                        StickerImageView.this.loading = false;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // With lastClickTime at 1000 ms, a click at 1200 is ignored and one at 1300 is accepted.
        // The time is recorded only when a listener is present, so clicks with no listener do not
        // start the gate.
        if (System.currentTimeMillis() - lastClickTime > 250) {
            if (stickerClickListener != null) {
                lastClickTime = System.currentTimeMillis();
                stickerClickListener.onStickerClicked(sticker);
            }
        }
    }

    public interface StickerClickListener {
        void onStickerClicked(StickerModel sticker);
    }
}
