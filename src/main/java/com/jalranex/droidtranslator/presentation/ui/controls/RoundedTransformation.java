package com.jalranex.droidtranslator.presentation.ui.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {
    private final int cornerRadius;
    private final int margin;

    public RoundedTransformation(final int cornerRadius, final int margin) {
        this.cornerRadius = cornerRadius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(final Bitmap source) {//we create a new bitmap with rounded corners
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The output keeps the source size, and a margin-wide border stays transparent. For
        // 100x100 with margin 5, the rect spans 5 to 95.
        final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);//here we create the rounded corners
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), cornerRadius, cornerRadius, paint);

        // Picasso requires the source to be recycled when a different bitmap is returned.
        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override

    public String key() {
        // The key includes the radius and margin, so instances with different values keep separate cache entries.
        return "rounded(radius=" + cornerRadius + ", margin=" + margin + ")";
    }
}
