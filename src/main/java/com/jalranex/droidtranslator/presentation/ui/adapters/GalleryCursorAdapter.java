/*
 * Shows a cursor of gallery images as a grid of square thumbnails that the user can tick, up to a
 * limit. swapCursor sizes a per-position selected array and a list of chosen file paths to the new
 * cursor. Each holder reads and updates that shared state on a tap and reports the running count
 * and the file path to a PairListener. Selection starts over whenever a non-null cursor is swapped
 * in, and the listener is not told when that happens.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.PairListener;
import com.jalranex.droidtranslator.presentation.ui.chat.PicassoViewHolder;
import com.jalranex.droidtranslator.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class GalleryCursorAdapter extends CursorRecyclerAdapter {

    private static final String TAG = "TAG_" + GalleryCursorAdapter.class.getSimpleName();

    private int itemCount;
    /**
     * One flag per cursor row, indexed by cursor position. It is created in swapCursor, so it
     * stays null until a non-null cursor has been swapped in.
     */
    private boolean selected[];
    private PairListener selectionListener;
    /**
     * Tracks how many entries in selected are true; it is compared with the holder's limit before
     * a new tick is allowed.
     */
    private int selectedCount;
    private int maxSelection;
    /**
     * File paths in the order they were ticked; its size is the count sent to the listener.
     */
    private List<String> selectedPaths;
    /**
     * Passed to AppUtils.loadImage with each thumbnail; it stays 0 until setThumbnailSize is
     * called.
     */
    private int thumbnailSize = 0;

    public GalleryCursorAdapter(Context context, Cursor c, int flags, PairListener selectionListener, int maxSelection) {
        super(context, c, flags);
        this.selectionListener = selectionListener;
        this.maxSelection = maxSelection;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindGalleryHolder((GalleryItemViewHolder) holder, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGalleryHolder(parent, viewType);
    }

    public void bindGalleryHolder(GalleryItemViewHolder holder, Cursor cursor) {
        holder.bind(cursor);
    }

    public GalleryItemViewHolder createGalleryHolder(ViewGroup parent, int viewType) {
        // The inherited flags field is passed as the holder's second constructor argument.
        return new GalleryItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false), flags, maxSelection);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // A null cursor leaves the previous selection state in place. A non-null one clears it,
        // even if it holds the same rows.
        if (c != null) {
            itemCount = c.getCount();
            selectedCount = 0;
            selectedPaths = new ArrayList<>();
            selected = new boolean[itemCount];
        }
        return super.swapCursor(c);
    }

    class GalleryItemViewHolder extends PicassoViewHolder<Cursor> {

        private ImageView thumbImage;
        private ImageView checkImage;
        private String filePath;
        private int selectionLimit;

        public GalleryItemViewHolder(View itemView, int flags, int maxSelection) {
            super(itemView, flags, maxSelection);

            thumbImage = (ImageView) itemView.findViewById(R.id.thumbImage);
            checkImage = (ImageView) itemView.findViewById(R.id.itemCheckBoxImage);
            setupLayout();
            checkImage.bringToFront();
            // When the inherited height is 1, up to 10 images can be ticked; otherwise only 1 can.
            selectionLimit = (height == 1) ? 10 : 1;
        }

        private void setupLayout() {
            Log.d(TAG, "mImageSide " + width);
            // Makes the thumbnail, the check overlay and the item view squares of side width, so
            // the overlay covers the whole thumbnail.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) thumbImage.getLayoutParams();
            layoutParams.height = width;
            layoutParams.width = width;
            thumbImage.setLayoutParams(layoutParams);

            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) checkImage.getLayoutParams();
            layoutParams2.height = width;
            layoutParams2.width = width;
            checkImage.setLayoutParams(layoutParams2);

            // Inflating with the RecyclerView as parent gives the item RecyclerView.LayoutParams,
            // and this cast depends on that.
            RecyclerView.LayoutParams layoutPrms = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutPrms.height = width;
            layoutPrms.width = width;
            itemView.setLayoutParams(layoutPrms);
        }

        public void bind(Cursor cursor) {

            final int pos = cursor.getPosition();
            // The tag carries this row's position into the click handler, which reads it when the
            // thumbnail is tapped.
            thumbImage.setTag(pos);

            // Holders are recycled, so the overlay is reset from the selected array on every bind.
            if (selected[cursor.getPosition()]) {
                checkImage.setBackgroundResource(R.drawable.gallery_item_checked);
            } else {
                checkImage.setBackgroundResource(android.R.color.transparent);
            }
            // Tapping a ticked row unticks it and reports through onError. Tapping an unticked row
            // ticks it and reports through onSuccess, but only while the count is below the limit.
            // Example: with a limit of 1 and one image ticked, tapping another image does nothing
            // until the first one is unticked.
            thumbImage.setOnClickListener(v -> {

                final int pos1 = (int) v.getTag();

                if (selected[pos1]) {
                    checkImage.setBackgroundResource(android.R.color.transparent);
                    selected[pos1] = false;
                    // filePath is the holder field set further down in bind, so a tap uses the
                    // path of the row currently bound to this holder.
                    selectedPaths.remove(filePath);
                    selectedCount--;
                    selectionListener.onError(selectedPaths.size(), filePath);
                } else if (selectedCount < selectionLimit) {
                    checkImage.setBackgroundResource(R.drawable.gallery_item_checked);
                    selected[pos1] = true;
                    selectedPaths.add(filePath);
                    selectedCount++;
                    selectionListener.onSuccess(selectedPaths.size(), filePath);
                }
            });

            // Both branches read the path from the "_data" column. Only the else branch adds
            // FileUriHelper.uriPrefix and a colon in front of it before loading.
            if (height == 1) {
                filePath = cursor.getString(cursor.getColumnIndex("_data"));
                AppUtils.loadImage(itemView.getContext(), width, thumbnailSize, 0, filePath, thumbImage);
            } else {
                filePath = cursor.getString(cursor.getColumnIndex("_data"));
                AppUtils.loadImage(itemView.getContext(), width, thumbnailSize, 0, FileUriHelper.uriPrefix + ":" + filePath, thumbImage);
            }
            Log.d(TAG, "mImageView width " + thumbImage.getWidth());
            Log.d(TAG, "mImageView height " + thumbImage.getHeight());
        }

        @Override
        public void onClick(View v) {
        }
    }

    public void setSelectionMode(int flags) {
        this.flags = flags;
    }

    public void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    /**
     * The side of a square thumbnail in px. Holders take it as their width, so it applies to
     * holders created afterwards.
     */
    public void setImageSide(int imageSide) {
        this.flags = imageSide;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    private int cornerRadius;
}
