/*
 * Reports a field's text when the player closes the keyboard with Back. onKeyPreIme sees the key
 * before the input method does, and when a trim listener is set it is handed the view and its
 * current text. The key is never consumed here, so the keyboard still closes as usual.
 */
package com.garsanex.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that hands its text to the trim listener when Back closes the keyboard, which
 * does not take the focus away and so passes no focus listener.
 */
public class EditTextBackEvent extends EditText {
    private EditTextTrimListener trimListener;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTrimListener(EditTextTrimListener listener) {
        trimListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release is reported, so one Back press calls the listener once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && trimListener != null) {
            trimListener.onTrim(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
