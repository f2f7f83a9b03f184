/*
 * Shows cursor rows in a grid. It inflates album_item_grid rows into AlbumViewHolder, passing the
 * base adapter's flags, the span count and the album key, and hands each positioned cursor to the
 * holder's bind. Cursor tracking, counting and positioning come from CursorRecyclerAdapter.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.chat.AlbumViewHolder;

public class AlbumCursorAdapter extends CursorRecyclerAdapter {

    private static final String TAG = "TAG_" + AlbumCursorAdapter.class.getSimpleName();

    private final int spanCount;
    private final String albumKey;

    public AlbumCursorAdapter(Context context, Cursor cursor, int flags, int spanCount, String albumKey) {
        super(context, cursor, flags);
        this.spanCount = spanCount;
        this.albumKey = albumKey;
    }

    /**
     * viewType is unused; every row uses the same grid layout.
     */
    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.album_item_grid, parent, false), flags, spanCount, albumKey);
    }

    public void bindViewHolder(AlbumViewHolder holder, Cursor cursor) {
        holder.bind(cursor);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // The cast holds because onCreateViewHolder only creates AlbumViewHolder instances.
        bindViewHolder((AlbumViewHolder) viewHolder, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }

}
