/*
 * Extends WebView so its page events reach a JSWebViewListener and its visibility and redraw calls
 * reach a second listener. A load started with loadUrlWithAjax stores a one-shot callback. The
 * first main-frame error or the page finishing takes it, clears it and reports failure or success,
 * so later events of that load are not reported to it. The loadFailed flag makes a finish that
 * follows an error count as a failure.
 */
package com.elravo.fzmobile.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

/**
 * The WebView the portal's pages run in, with JavaScript on. It reports page loads and errors to
 * its listener, and its visibility and redraws to a state listener that shows it elsewhere.
 */
public class JSWebView extends WebView {
    /**
     * The base of pages loaded from text (the error page); the controllers recognise it by this URL.
     */
    public static final String DATA_ROOT = "file://android_assets/";

    private JSWebViewListener listener;
    private JSWebViewListener2 stateListener;
    private AjaxLoadCallback loadCallback;
    /**
     * Set by any reported error and cleared when a load starts; it is read when the page finishes.
     */
    private boolean loadFailed;

    public JSWebView(Context context) {
        super(context);
        init();
    }

    public JSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JSWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // DOM storage is enabled along with JavaScript.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) {
                    listener.onPageStarted(JSWebView.this, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onPageFinished(JSWebView.this, url);
                }
                // Without an earlier error this reports success to a waiting callback; after an
                // error the callback has already been used.
                finishLoad(!loadFailed);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older overload is called on older platforms and reports every error with the
                // failing address.
                reportError(failingUrl, errorCode);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for images, scripts and other subresources are ignored; only the page
                // itself counts.
                if (request.isForMainFrame()) {
                    reportError(request.getUrl().toString(), error.getErrorCode());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) {
                    // The HTTP status, such as 404, goes into the same code argument as the
                    // WebView's negative network error codes.
                    reportError(request.getUrl().toString(), response.getStatusCode());
                }
            }
        });
    }

    private void reportError(String url, int code) {
        loadFailed = true;
        if (listener != null) {
            listener.onErrorOccured(this, url, code);
        }
        finishLoad(false);
    }

    private void finishLoad(boolean success) {
        // The callback is taken and cleared before it is called, so the report is one-shot even if
        // the callback starts another load.
        AjaxLoadCallback callback = loadCallback;
        loadCallback = null;
        if (callback != null) {
            if (success) {
                callback.onLoadSuccess();
            } else {
                callback.onLoadFailure();
            }
        }
    }

    public void setListener(JSWebViewListener listener) {
        this.listener = listener;
    }

    public void setStateListener(JSWebViewListener2 stateListener) {
        this.stateListener = stateListener;
    }

    public void executeJs(String jsCode) {
        // Runs the script in the current page and ignores its result; evaluateJavascript must be
        // called on the UI thread.
        evaluateJavascript(jsCode, null);
    }

    public void loadUrlWithAjax(URI uri) {
        // Loading without a callback drops any callback still pending from an earlier load without
        // telling it.
        loadUrlWithAjax(uri, null);
    }

    /**
     * Loads the page; the callback hears once whether it loaded.
     */
    public void loadUrlWithAjax(URI uri, AjaxLoadCallback callback) {
        // The flag is reset before loading so that an earlier failure does not mark this load as
        // failed.
        loadFailed = false;
        loadCallback = callback;
        loadUrl(uri.toString());
    }

    public void loadDataWithRoot(String data) {
        loadFailed = false;
        // The page gets DATA_ROOT as its base address. No callback is set, and one still pending
        // stays pending.
        loadDataWithBaseURL(DATA_ROOT, data, "text/html", "UTF-8", null);
    }

    /**
     * cookie is a Set-Cookie header value, host the address it belongs to.
     */
    public void setCookie(String host, String cookie) {
        // Goes to the shared CookieManager, so every WebView in the process sends the cookie.
        CookieManager.getInstance().setCookie(host, cookie);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the listener first; the WebView handles it only when the listener
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && listener != null && listener.onBackPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setVisibility(int visibility) {
        // The state listener is told after the view has changed, with VISIBLE, INVISIBLE or GONE.
        super.setVisibility(visibility);
        if (stateListener != null) {
            stateListener.onJSWebViewVisibilityChanged(visibility);
        }
    }

    @Override
    public void invalidate() {
        // Every invalidate overload is forwarded, so the state listener sees each redraw request
        // along with its area.
        super.invalidate();
        if (stateListener != null) {
            stateListener.onJSWebViewInvalidate();
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        super.invalidate(l, t, r, b);
        if (stateListener != null) {
            stateListener.onJSWebViewInvalidate(l, t, r, b);
        }
    }

    @Override
    public void invalidate(Rect dirty) {
        super.invalidate(dirty);
        if (stateListener != null) {
            stateListener.onJSWebViewInvalidate(dirty);
        }
    }
}
