/*
 * Shows a bundled splash page in its own web view while the main view loads, and lets that page
 * close the loading state. The constructor fills the web view from res/raw/splashscreen and
 * exposes this object to the page as "FzClient". show and hide post to the UI thread, toggle the
 * wrapper's visibility, and resume or pause the web view. onLoadingClose can be reached from a
 * back press or from the page. It cancels the main load, hides the wrapper and reports onHide to
 * observers.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.R;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class LoadingFzViewController extends FzViewController implements JSWebViewListener {

    private final Logger logger = Logger.getLogger(getClass().getName());

    public LoadingFzViewController(FzView fzView) {
        super(fzView);
        final JSWebView webView = getWebView();
        InputStream stream = webView.getResources().openRawResource(R.raw.splashscreen);
        try {
            // The interface is registered only if the resource read succeeds; on IOException the
            // view stays empty and the page cannot call back.
            webView.loadDataWithBaseURL("", IOUtils.toString(stream, "UTF-8"), "text/html", "UTF-8", null);
            webView.addJavascriptInterface(this, "FzClient");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Couldn't load res/raw/splashscreen", e);
        }
    }

    @Override
    public void onPageStarted(JSWebView jsWebView, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(JSWebView jsWebView, String url) {
    }

    @Override
    public void onErrorOccured(JSWebView jsWebView, String url, int code) {
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        JSWebView webView = getWebView();
        // Back is consumed only while the splash web view is visible, and it then takes the same
        // close path the page can trigger.
        if (webView.getVisibility() == View.VISIBLE) {
            onLoadingClose();
            result = true;
        }
        return result;
    }

    public void show() {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWrapper().setVisibility(View.VISIBLE);
                getWrapper().requestLayout();
                resumeWebView();
            }
        });

    }

    public boolean isShown() {
        // Reads the wrapper's visibility directly, so it reflects the last show or hide that has
        // already run on the UI thread, not one still posted.
        return getWrapper().getVisibility() == View.VISIBLE;
    }

    public void hide() {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWrapper().setVisibility(View.INVISIBLE);
                getWrapper().requestLayout();
                pauseWebView();
            }
        });

    }

    @JavascriptInterface
    public void onLoadingClose() {
        // The main load is cancelled first, so its finish handling sees the pending cancel; then
        // the splash is hidden and observers are notified.
        getFzView().getControllerMain().cancelLoading();
        hide();
        getFzView().getObservable().onHide();
        logger.log(Level.FINE, "onLoadingClose");
    }

    View getWrapper() {
        return getFzView().findViewById(R.id.jSWebViewLoadingWrapper);
    }

    @Override
    protected int getWebViewId() {
        return R.id.jSWebViewLoading;
    }
}
