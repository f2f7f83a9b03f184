/*
 * A ReplacementSpan that draws a Drawable in place of its text, sized by the drawable's current
 * bounds. getSize reports the bounds' width and enlarges the line's font metrics so the drawable
 * fits. draw shifts the canvas to x and to an offset from the baseline y that depends on the
 * alignment, draws, and shifts back.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

public class EmojiSpan extends ReplacementSpan {

    private final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
    private final int alignment;
    private final Drawable drawable;
    private Rect bounds;
    private int width;
    private int height;

    public EmojiSpan(final Drawable d, int alignment) {
        this.drawable = d;
        this.alignment = alignment;
        updateBounds();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The bounds are read again on every measure, so a change to the drawable's bounds after
        // construction is picked up.
        updateBounds();
        if (fm != null) {
            applyFontMetrics(fm, alignment, height);
        }
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        paint.getFontMetricsInt(fontMetrics);
        int verticalOffset = y + computeVerticalOffset(fontMetrics, alignment, height);
        canvas.translate(x, verticalOffset);
        drawable.draw(canvas);
        // Undoes the translation so later drawing on the same canvas is not shifted.
        canvas.translate(-x, -verticalOffset);
    }

    public void updateBounds() {
        bounds = drawable.getBounds();
        width = bounds.width();
        height = bounds.height();
    }

    public static void applyFontMetrics(Paint.FontMetricsInt fontMetrics, int alignment, int height) {
        // All-zero metrics put 75% of the height above the baseline. Example: height 40 gives
        // ascent -30 and descent 10. Non-empty metrics are only ever widened, never shrunk.
        if (isFontMetricsEmpty(fontMetrics)) {
            final int ascent = (int) (height * -0.75f);
            final int descent = height + ascent;

            fontMetrics.ascent = ascent;
            fontMetrics.top = ascent;
            fontMetrics.descent = descent;
            fontMetrics.bottom = descent;

        } else {
            final int verticalOffset = computeVerticalOffset(fontMetrics, alignment, height);
            final int descent = verticalOffset + height;

            if (verticalOffset < fontMetrics.ascent) {
                fontMetrics.ascent = verticalOffset;
            }
            if (verticalOffset < fontMetrics.top) {
                fontMetrics.top = verticalOffset;
            }
            if (descent > fontMetrics.descent) {
                fontMetrics.descent = descent;
            }
            if (descent > fontMetrics.bottom) {
                fontMetrics.bottom = descent;
            }
        }
    }

    // Alignment values: 0 = bottom, 2 = center, anything else = baseline.
    private static int computeVerticalOffset(Paint.FontMetricsInt fontMetrics, int alignment, int height) {
        final int verticalOffset;
        switch (alignment) {
            case 0:
                // Offsets are measured from the baseline. Bottom alignment puts the drawable's
                // bottom at the font descent. Center example: ascent -30, descent 10, height 20
                // give -30 + (40 - 20) / 2 = -20. The default puts the drawable's bottom on the
                // baseline.
                verticalOffset = fontMetrics.descent - height;
                break;
            case 2:
                verticalOffset = fontMetrics.ascent + (fontMetrics.descent - fontMetrics.ascent - height) / 2;
                break;
            default:
                verticalOffset = -height;
                break;
        }
        return verticalOffset;
    }

    /**
     * All four values being zero is treated as metrics that carry no font data.
     */
    private static boolean isFontMetricsEmpty(Paint.FontMetricsInt fontMetrics) {
        return fontMetrics.descent == 0
                && fontMetrics.top == 0
                && fontMetrics.ascent == 0
                && fontMetrics.bottom == 0;
    }


    /**
     * Keeps 0 and 2 and maps every other value to 1, which computeVerticalOffset treats as
     * baseline.
     */
    public static final int normalizeAlignment(int alignment) {
        switch (alignment) {
            case 0:
                return 0;
            case 2:
                return 2;
            default:
                return 1;
        }
    }
}
