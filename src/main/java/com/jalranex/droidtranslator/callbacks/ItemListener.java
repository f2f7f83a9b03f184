/*
 * Generic callbacks for an item added or removed at a position, or a clear.
 */
package com.jalranex.droidtranslator.callbacks;

public interface ItemListener<T> {

    void onAdd(T item, int position);

    void onRemove(T item, int position);

    void onClear();

}
