/*
 * A padded text view with a fixed dark grey text colour; setPageText only replaces its text.
 */
package com.elnoren.ti.ui;

import android.content.Context;
import android.widget.TextView;

/**
 * A page of plain text in the panel's second tab.
 */
public class TextPageView extends TextView {
    public TextPageView(Context context) {
        super(context);
        // 10 dp of padding on each side, which is 20 pixels at density 2.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setTextColor(0xFF444444);
    }

    public void setPageText(String text) {
        setText(text);
    }
}
