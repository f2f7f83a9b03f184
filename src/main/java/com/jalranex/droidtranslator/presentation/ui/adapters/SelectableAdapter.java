/*
 * Base adapter that keeps a list of selected items of type T and a mode flag, for subclasses that
 * switch between normal display and selection. Subclasses call toggleItem from their click
 * handling; it adds or removes the item, reports the new count to the ItemListener and rebinds
 * that row. Subclasses use isSelected when binding so each row reflects its state. startSelection
 * changes the mode only from 201 to 101, and nothing here changes it back.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.support.v7.widget.RecyclerView;

import com.jalranex.droidtranslator.callbacks.ItemListener;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private boolean multiSelect = false;
    // 201: normal mode, 101: selection mode
    private int mode;

    protected SelectableAdapter() {
        mode = 201;
        // selectedItems is declared further down but is assigned in both constructors, so it is
        // never null.
        selectedItems = new ArrayList<>();
    }

    protected SelectableAdapter(int mode) {
        this.mode = mode;
        selectedItems = new ArrayList<>();
    }

    /**
     * contains and remove use T's equals, so equal items count as one; toggling an equal item
     * removes it instead of adding a second copy.
     */
    private List<T> selectedItems;
    private ItemListener<T> selectionListener;

    public boolean isSelectionMode() {
        return mode == 101;
    }

    public void startSelection() {
        // onClear fires only on the switch from 201. In any other mode, including one passed to
        // the constructor, the call does nothing.
        if (mode == 201) {
            mode = 101;
            if (selectionListener != null) {
                selectionListener.onClear();
            }
        }
    }

    protected boolean isSelected(T item) {
        return selectedItems.contains(item);
    }

    private void toggleSelection(T item) {
        if (isSelected(item)) {
            selectedItems.remove(item);
            if (selectionListener != null) {
                // The count is the size after removal; e.g. deselecting one of three selected
                // items reports 2.
                selectionListener.onRemove(item, selectedItems.size());
            }
        } else {
            selectedItems.add(item);
            if (selectionListener != null) {
                // The count is the size after adding; e.g. adding to two selected items calls
                // onAdd(item, 3).
                selectionListener.onAdd(item, selectedItems.size());
            }
        }
    }

    public void deselect(T item) {
        if (isSelected(item)) {
            selectedItems.remove(item);
            if (selectionListener != null) {
                selectionListener.onRemove(item, selectedItems.size());
            }
        }
    }

    protected void toggleItem(T item, int position) {
        toggleSelection(item);
        // Only the row at this position is rebound, so position must be the item's current adapter
        // position.
        notifyItemChanged(position);
    }

    public List<T> getSelectedItems() {
        // Returns the live list, so callers see later changes, and any change made through it
        // skips the selection listener.
        return selectedItems;
    }

    public void setSelectionListener(ItemListener<T> selectionListener) {
        this.selectionListener = selectionListener;
    }
}
