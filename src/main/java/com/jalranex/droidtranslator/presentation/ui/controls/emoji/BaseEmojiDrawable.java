package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * An emoji image of a fixed size with padding around it. Subclasses draw the sprite into the
 * rect left inside the padding.
 */
abstract class BaseEmojiDrawable extends Drawable {

    private final Rect destination = new Rect();
    private final int verticalPadding;
    private final int spacing;

    /**
     * The bounds are the emoji size plus the spacing on the left and right and the vertical
     * padding above and below.
     */
    BaseEmojiDrawable(int size, int verticalPadding, int spacing) {
        this.verticalPadding = verticalPadding;
        this.spacing = spacing;
        setBounds(0, 0, size + 2 * spacing, size + 2 * verticalPadding);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        destination.set(b.left + spacing, b.top + verticalPadding, b.right - spacing, b.bottom - verticalPadding);
        drawSprite(canvas, destination);
    }

    protected abstract void drawSprite(Canvas canvas, Rect destination);

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
