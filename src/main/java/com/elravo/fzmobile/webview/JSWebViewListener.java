/*
 * Callback interface a JSWebView reports to: the start and end of each page load with its url,
 * failed loads with a status or error code, and Back key presses it may consume.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

/**
 * Told what happens in a JSWebView: page loads, load errors and the Back key.
 */
public interface JSWebViewListener {
    void onPageStarted(JSWebView jsWebView, String url, Bitmap favicon);

    void onPageFinished(JSWebView jsWebView, String url);

    /**
     * code is the HTTP status, or the WebViewClient error code for a failed connection.
     */
    void onErrorOccured(JSWebView jsWebView, String url, int code);

    /**
     * Returns true when the Back key was used.
     */
    boolean onBackPressed();
}
