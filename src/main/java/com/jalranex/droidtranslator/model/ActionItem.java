/*
 * Menu entry that adds a click listener and an optional color to the icon id and title kept by
 * BaseMenuItem.
 */
package com.jalranex.droidtranslator.model;

import android.view.View;

public class ActionItem extends BaseMenuItem {

    private View.OnClickListener clickListener;

    private int actionColor;

    public ActionItem(int iconID, String actionTitle, View.OnClickListener clickListener) {
        super(iconID, actionTitle);
        this.clickListener = clickListener;
        // The three-argument constructor fixes actionColor at -1, while the four-argument one
        // stores whatever color the caller passes.
        actionColor = -1;
    }

    public ActionItem(int iconID, String actionTitle, int actionColor, View.OnClickListener clickListener) {
        super(iconID, actionTitle);
        this.clickListener = clickListener;
        this.actionColor = actionColor;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public int getActionColor() {
        return actionColor;
    }

}
