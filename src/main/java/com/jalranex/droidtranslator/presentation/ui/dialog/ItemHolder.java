/*
 * Wraps a list that collects items in the order they are added.
 */
package com.jalranex.droidtranslator.presentation.ui.dialog;

import java.util.ArrayList;
import java.util.List;

class ItemHolder<L> {
    private List<L> items = new ArrayList<>();

    public void add(L item) {
        items.add(item);
    }
}
