package com.jalranex.droidtranslator;

/**
 * The attribute sets of the app's custom views (res/values/attrs.xml).
 */
public final class Styleables {

    public static final class ToolbarStyleables {
        /** 0 main icon, 1 secondary text, 2 title. */
        public static final int[] ToolbarView = R.styleable.ToolbarView;
        /** 0 the maximum height. */
        public static final int[] MaxHeightScrollView = R.styleable.MaxHeightScrollView;
    }
}
