/*
 * Callbacks that pass on a JSWebView's visibility changes and redraw requests, whether whole, by
 * edge coordinates or by a dirty Rect.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Rect;

/**
 * Told when a JSWebView changes visibility or needs drawing, by a view that shows it in its place.
 */
public interface JSWebViewListener2 {
    void onJSWebViewVisibilityChanged(int visibility);

    void onJSWebViewInvalidate();

    void onJSWebViewInvalidate(int l, int t, int r, int b);

    void onJSWebViewInvalidate(Rect dirty);
}
