/*
 * The view passes itself along, so one listener can serve several fields.
 */
package com.garsanex.android.common.view;

/**
 * Told the text of an EditTextBackEvent when the player closes the keyboard with Back.
 */
public interface EditTextTrimListener {
    void onTrim(EditTextBackEvent editText, String text);
}
