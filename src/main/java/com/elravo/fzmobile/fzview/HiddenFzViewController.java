/*
 * Drives a hidden web view that loads the host's "/scripts" page and talks to it through
 * JavaScript calls and messages. Scripts sent through executeJsSafely are queued until the page
 * reports "fzclient_ready". At that point the start script runs, the loaded flag is set and the
 * queue is flushed. A failed load is retried after a delay that grows with each failure.
 * Token-update messages from the page set the GCM registered-on-server flag.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;

import com.elravo.fzmobile.R;
import com.elravo.fzmobile.fzview.observer.FzViewObserver;
import com.elravo.fzmobile.gcm.GCMRegistrar;
import com.elravo.fzmobile.helpers.DeviceInfo;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class HiddenFzViewController extends BaseFzViewController implements FzViewObserver, JSWebViewListener {

    public final static String HIDDEN_VW_START_JS = "onSDKStart();";
    public final static String HIDDEN_VW_RESUME_JS = "onSDKResume();";
    public final static String HIDDEN_VW_MVW_READY_JS  = "onJSWebViewReady();";

    /**
     * The retry delay starts at this value, grows by LOAD_TIMEOUT_STEP after each failed load and
     * is capped at MAX_LOAD_TIMEOUT_MS.
     */
    private static final long MIN_LOAD_TIMEOUT_MS = 5 * 1000;
    private final static long MAX_LOAD_TIMEOUT_MS = 60 * 1000;
    private final static float LOAD_TIMEOUT_STEP = 1.5f;
    private final Logger logger = Logger.getLogger(getClass().getName());
    private volatile boolean hiddenWebViewLoaded;
    private volatile long loadTimeout = MIN_LOAD_TIMEOUT_MS;
    private List<String> jsToExecute = Collections.synchronizedList(new LinkedList<String>());

    public HiddenFzViewController(FzView fzView) {
        super(fzView);
        fzView.getController().addObserver(this);
    }

    @Override
    public void onPageStarted(JSWebView jsWebView, String url, Bitmap favicon) {
    }

    @Override
    public void onErrorOccured(JSWebView jsWebView, String url, int code) {
        // Sleeps on a separate thread so the UI thread is not blocked. For example, the first
        // error waits 5000 ms and sets the delay to 7500, then later errors wait 11250 ms and so
        // on until the 60000 cap.
        new Thread() {
            @Override
            public void run() {
                DeviceInfo.sleep(loadTimeout);
                loadTimeout *= LOAD_TIMEOUT_STEP;
                if (loadTimeout > MAX_LOAD_TIMEOUT_MS) loadTimeout = MAX_LOAD_TIMEOUT_MS;
                // The reload is posted to the UI thread only if the view is still alive.
                if (getFzView().isAlive()) getFzView().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadHiddenWebviewUrl();
                    }
                });
            }
        }.start();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void onResume() {
        if (hiddenWebViewLoaded) getFzView().getWebViewHidden().executeJs(HIDDEN_VW_RESUME_JS);
    }

    public void loadHiddenWebviewUrl() {
        URI uri = getHiddenWebViewUri();
        getFzView().getWebViewHidden().loadUrl(uri.toString());
    }

    /**
     * Before the page is ready, scripts are kept in their arrival order and run later by
     * onJsMessage.
     */
    public void executeJsSafely(String jsCode) {
        if (!hiddenWebViewLoaded) {
            jsToExecute.add(jsCode);
        } else {
            getWebView().executeJs(jsCode);
        }
    }

    @Override
    public void onJsMessage(String caller, String param) {
        // Only messages whose caller equals this class's simple name are handled.
        if (caller.equals(getClass().getSimpleName())) {
            if (param.equals("fzclient_ready")) {
                // The start script runs before any queued scripts.
                executeJs(HIDDEN_VW_START_JS);
                hiddenWebViewLoaded = true;
                for(String js : jsToExecute) {
                    executeJs(js);
                }
                jsToExecute.clear();
            } else if (param.equals("rpc_token_update_error")) {
                GCMRegistrar.setRegisteredOnServer(getContext(), false);
            } else if (param.equals("rpc_token_update_sucess")) {
                GCMRegistrar.setRegisteredOnServer(getContext(), true);
            }
        }
    }

    @Override
    protected int getWebViewId() {
        return R.id.jSWebViewHidden;
    }

    @Override
    public void onPageFinished(JSWebView jsWebView, String url) {
    }

    /**
     * Resolves "/scripts" against the host URI. On an exception it logs the failure and returns
     * null.
     */
    private URI getHiddenWebViewUri() {
        URI uri = null;
        try {
            uri = getFzView().getHost().resolve("/scripts");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected exception at FzView.loadHiddenWebviewUrl", e);
        }
        return uri;
    }
}
