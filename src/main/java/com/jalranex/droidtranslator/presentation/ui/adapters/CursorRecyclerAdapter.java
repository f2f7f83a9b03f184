/*
 * Feeds a RecyclerView from a database Cursor. Item count and ids come from the cursor, and
 * binding moves the cursor to the row before a subclass's bindView reads it. A DataSetObserver on
 * the current cursor keeps dataValid in step with the cursor's change and invalidation events and
 * refreshes the view. swapCursor moves that observer to the new cursor. Subclasses supply bindView
 * and onCreateViewHolder.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * False when there is no cursor or the cursor has reported invalidation; while it is false,
     * the item count is 0.
     */
    private boolean dataValid;
    /**
     * Index of the _id column, or -1 when there is no cursor.
     */
    private int rowIdColumn;
    private Context context;
    private Cursor cursor;
    private DataSetObserver changeObserver;

    /**
     * Passed through untouched for subclasses to use.
     */
    protected int flags;

    public CursorRecyclerAdapter(Context context, Cursor cursor, int flags) {
        this.context = context;
        this.cursor = cursor;
        dataValid = cursor != null;
        // getColumnIndex gives -1 when the cursor lacks an _id column, whereas swapCursor throws
        // in that case.
        this.rowIdColumn = dataValid ? this.cursor.getColumnIndex(BaseColumns._ID) : -1;
        changeObserver = new CursorChangeObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(changeObserver);
        }
        this.flags = flags;
    }


    /**
     * Handles the cursor's own change and invalidation events, so the view is refreshed even
     * without a swapCursor call.
     */
    private class CursorChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the _id column of the row at position; the result is 0 when there is no
        // valid cursor or the position is out of range.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        }
        return 0;
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // The argument is ignored and stable ids are always switched on, relying on getItemId
        // returning cursor _id values.
        super.setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {

        // The cursor must be valid and positioned on the row, because bindView reads the current
        // row.
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(holder, cursor);
    }

    /**
     * Binds the data of the specified cursor to the first passed argument.
     * You should cast the viewHolder to your specific type.
     */
    public abstract void bindView(VH viewHolder, Cursor cursor);

    /**
     * Swap in a new Cursor, returning the old Cursor. The returned old Cursor
     * is <em>not</em> closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one
     * or the cursor is unchanged.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Swapping in the same cursor changes nothing and returns null.
        if (newCursor == cursor) {
            return null;
        }
        final Cursor oldCursor = cursor;
        // Detaches the observer from the old cursor first, so that cursor's later events no longer
        // reach this adapter.
        if (oldCursor != null && changeObserver != null) {
            oldCursor.unregisterDataSetObserver(changeObserver);
        }
        cursor = newCursor;
        if (cursor != null) {
            if (changeObserver != null) {
                cursor.registerDataSetObserver(changeObserver);
            }
            // Throws IllegalArgumentException if the new cursor has no _id column; by that point
            // the cursor is already replaced and the observer registered.
            rowIdColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
            dataValid = true;
            notifyDataSetChanged();
        } else {
            // With no cursor, the item count becomes 0.
            rowIdColumn = -1;
            dataValid = false;
            notifyDataSetChanged();
        }
        return oldCursor;
    }

}
