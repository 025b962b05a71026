/*
 * Draws a row of five stars, each painted grey and then partly overpainted in gold through a clip,
 * so a fractional rating shows a partly filled star. The constructor clamps the rating and fixes a
 * 12 dp intrinsic star size, while draw fits the stars to whatever bounds it is given.
 */
package com.elnoren.ti.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Five stars in a row, filled from the left as far as the rating (0 to 5) goes.
 */
public class RatingDrawable extends Drawable {
    private static final int STARS = 5;

    private final float rating;
    private final int starSize;
    private final Paint empty = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint full = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RatingDrawable(float rating, Context context) {
        // Clamped to 0..5, so 7 becomes 5 and -1 becomes 0.
        this.rating = Math.max(0F, Math.min(STARS, rating));
        // 12 dp per star; at density 2 the intrinsic size is 120 by 24 pixels.
        starSize = (int) (12 * context.getResources().getDisplayMetrics().density);
        empty.setColor(0xFFCCCCCC);
        full.setColor(0xFFFFB400);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Stars are square and must fit both the height and one fifth of the width; bounds of 100
        // by 30 give 20-pixel stars.
        float size = Math.min(bounds.height(), bounds.width() / (float) STARS);
        for (int i = 0; i < STARS; i++) {
            float left = bounds.left + i * size;
            Path star = star(left, bounds.top, size);
            canvas.drawPath(star, empty);
            // Fill fraction of star i: a rating of 3.5 gives 1 for stars 0 to 2, 0.5 for star 3
            // and 0 for star 4.
            float fill = Math.max(0F, Math.min(1F, rating - i));
            if (fill > 0F) {
                canvas.save();
                // Clipping to the left part of the square lets the gold path cover just that
                // fraction; save and restore keep the clip from affecting later stars.
                canvas.clipRect(left, bounds.top, left + size * fill, bounds.top + size);
                canvas.drawPath(star, full);
                canvas.restore();
            }
        }
    }

    private static Path star(float left, float top, float size) {
        Path path = new Path();
        float cx = left + size / 2;
        float cy = top + size / 2;
        // Ten points alternate between an outer radius of half the size and an inner radius of a
        // fifth, starting straight up and stepping 36 degrees.
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 2 + i * Math.PI / 5;
            float radius = (i % 2 == 0 ? size / 2 : size / 5);
            float x = cx + (float) (radius * Math.cos(angle));
            // Subtracting the sine flips into screen coordinates, where y grows downward, so the
            // first point is the top tip.
            float y = cy - (float) (radius * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }

    @Override
    public int getIntrinsicWidth() {
        return starSize * STARS;
    }

    @Override
    public int getIntrinsicHeight() {
        return starSize;
    }

    @Override
    public void setAlpha(int alpha) {
        empty.setAlpha(alpha);
        full.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        empty.setColorFilter(colorFilter);
        full.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Antialiased edges and a settable alpha mean the drawable is never fully opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
