/*
 * Two outcomes of a page load; JSWebView calls at most one of them, once, for each load.
 */
package com.elravo.fzmobile.webview;

/**
 * Told how a page load started with JSWebView.loadUrlWithAjax ended.
 */
public interface AjaxLoadCallback {
    void onLoadSuccess();

    void onLoadFailure();
}
