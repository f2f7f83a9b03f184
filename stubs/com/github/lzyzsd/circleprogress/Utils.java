// Stand-in for circleprogress (com.github.lzyzsd:circleprogress; the served 1.1.0 lacks DonutProgress.setText): working replacement.
package com.github.lzyzsd.circleprogress;

import android.content.res.Resources;
import android.util.TypedValue;

/** Unit conversion for the progress views. */
public final class Utils {
    private Utils() {
    }

    /** Density-independent pixels to pixels, e.g. 100dp is 200px at density 2. */
    public static float dp2px(Resources resources, float dp) {
        return dp * resources.getDisplayMetrics().density;
    }

    /** Scaled pixels to pixels. */
    static float sp2px(Resources resources, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }
}
