/*
 * Sizes a frame to its text: the text is measured at the width the frame offers, the frame's
 * vertical padding is added, and the result, raised to the given minimum, becomes the frame's
 * layout height.
 */
package com.garsanex.android.islandcn.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sizes the frame around an expandable description: the frame is as tall as the text inside it
 * needs with its current line limit, and never lower than the given height.
 */
public class TextLayoutUtils {

    public static void resizeFrame(View frame, TextView textView, int minHeight) {
        // The text is laid out at the frame's width, less the frame's padding. A frame that has
        // not been laid out yet measures the text at the screen width.
        int width = frame.getWidth() - frame.getPaddingLeft() - frame.getPaddingRight();
        // Zero or less means the frame has no width yet.
        if (width <= 0) {
            width = textView.getResources().getDisplayMetrics().widthPixels;
        }
        // AT_MOST wraps the text at the width, and UNSPECIFIED lets it take as many lines as its
        // limit allows.
        textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = textView.getMeasuredHeight() + frame.getPaddingTop() + frame.getPaddingBottom();

        ViewGroup.LayoutParams params = frame.getLayoutParams();
        // For example, text 120 high with padding 8 and 8 gives 136; with minHeight 150 the frame
        // gets 150.
        params.height = Math.max(minHeight, height);
        frame.setLayoutParams(params);
    }
}
