/*
 * Draws the text twice per frame when stroked: a stroke pass in the outline colour, then a fill
 * pass in the view's own colours. The setters only store a value and ask for a redraw. The drawing
 * flag is set for the span of onDraw and makes invalidate and requestLayout do nothing, so
 * swapping the colour does not schedule more work.
 */
package com.garsanex.android.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can draw its text with an outline: the outline first, in the stroke colour
 * and width, then the text itself over it.
 */
public class StrokedTextView extends TextView {
    private boolean stroked = true;
    /**
     * Used as the Paint stroke width in the outline pass. The stroke is centred on the glyph edge,
     * so the default of 3 reaches 1.5 on each side.
     */
    private float strokeWidth = 3.0F;
    private int strokeColor = Color.BLACK;
    private boolean drawing;

    public StrokedTextView(Context context) {
        super(context);
    }

    public StrokedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIsStroked(boolean stroked) {
        this.stroked = stroked;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        invalidate();
    }

    public void setStrokedColor(int red, int green, int blue) {
        strokeColor = Color.rgb(red, green, blue);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!stroked) {
            super.onDraw(canvas);
            return;
        }
        // Kept as the full ColorStateList, not one colour, so the pressed or disabled colours
        // still apply after the fill pass restores it.
        ColorStateList textColors = getTextColors();
        Paint paint = getPaint();
        // The colour changes below must not start another layout or draw.
        drawing = true;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);
        setTextColor(strokeColor);
        super.onDraw(canvas);
        // Back to FILL for the text pass and for any later draw with the same Paint.
        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColors);
        super.onDraw(canvas);
        drawing = false;
    }

    @Override
    public void invalidate() {
        if (!drawing) {
            super.invalidate();
        }
    }

    @Override
    public void requestLayout() {
        if (!drawing) {
            super.requestLayout();
        }
    }
}
