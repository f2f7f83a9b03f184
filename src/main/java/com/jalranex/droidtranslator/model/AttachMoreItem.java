package com.jalranex.droidtranslator.model;

import android.view.View;

/**
 * An entry of the attach menu's "more" page, with the listener its click runs.
 */
public class AttachMoreItem extends BaseMenuItem {

    private View.OnClickListener clickListener;

    public AttachMoreItem(int resource, String title, View.OnClickListener clickListener) {
        super(resource, title);
        this.clickListener = clickListener;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}
