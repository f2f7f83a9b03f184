/*
 * Applies one typeface to the labels of the tabs a TabLayout already holds. It takes the layout's
 * first child as the tab strip and walks each tab view down to its TextViews.
 */
package com.jalranex.droidtranslator.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class TabFontUtils {

    private TabFontUtils() {
    }

    /**
     * Sets the typeface of every tab label: medium weight when bold is set, regular otherwise.
     * Tabs added later keep the layout's own font.
     */
    public static void applyTabFont(TabLayout tabLayout, Context context, boolean bold) {
        Typeface typeface = Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL);
        // The strip is the layout's first child; a layout with no children yet is left unchanged.
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        if (strip == null) {
            return;
        }
        for (int i = 0; i < strip.getChildCount(); i++) {
            applyTypeface(strip.getChildAt(i), typeface);
        }
    }

    /**
     * Walks depth-first: TextViews get the typeface, groups are searched, and other views such as
     * icons are skipped.
     */
    private static void applyTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), typeface);
            }
        }
    }
}
