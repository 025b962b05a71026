/*
 * Controls the main web view that shows the remote content behind a splash, tracking one load at a
 * time through currentUri and the cancelled state. showFunzai starts a load, and the view becomes
 * visible only when the page sends "main_view_ready". onPageFinished and onErrorOccured filter
 * WebView callbacks down to the current host. A cancel from the loading controller is marked as
 * pending and resolved by onCancel when a finish event arrives. Errors lead to a retry or an error
 * page, and the "fbconnect" command asks for Facebook login, answered by calling a named
 * JavaScript callback.
 */
package com.elravo.fzmobile.fzview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.R;
import com.elravo.fzmobile.facebook.FacebookAuthCallback;
import com.elravo.fzmobile.facebook.FacebookProvider3;
import com.elravo.fzmobile.facebook.FacebookSession;
import com.elravo.fzmobile.fzview.observer.FzViewObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

class MainFzViewController extends BaseFzViewController implements FzViewObserver, JSWebViewListener {

    public static final String FBCONNECT = "fbconnect";
    private final Logger logger = Logger.getLogger(getClass().getName());
    private FacebookSession facebook = new FacebookProvider3();
    /**
     * Set on an HTTP error for the current host so a later finish event for that load is ignored.
     * It is cleared by showFunzai, waitingFunzai and a reload retry.
     */
    private volatile boolean errorOccured = false;
    /**
     * NOT_CANCELLED while loading normally. CANCELLED_FZ_NOT_HIDDEN from cancelLoading until a
     * finish event closes the view. CANCELLED_FZ_HIDDEN once onCancel has closed it.
     */
    private volatile CancelledState cancelled;
    private volatile URI currentUri;
    private volatile boolean pageLoadFinishProcessed; // page finish is handled only once per load

    public MainFzViewController(FzView fzView) {
        super(fzView);
        fzView.getController().addObserver(this);
    }

    public void showFunzai(Constants.Location location, String data) {
        // All per-load flags are reset before the URL is built, so callbacks from the new load are
        // not filtered by the state of the previous one.
        errorOccured = false;
        cancelled = CancelledState.NOT_CANCELLED;
        pageLoadFinishProcessed = false;
        JSWebView webView = getWebView();
        resumeWebView();
        try {
            currentUri = getMainViewUri(location, data);
            webView.loadUrlWithAjax(currentUri);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error occured on showFunzai", e);
            getFzView().getControllerLoading().hide();
            getFzView().getObservable().onHide();
        }
    }

    public void hideFunzai() {
        JSWebView webView = getWebView();
        // Loading about:blank frees the page; onPageFinished ignores this URL, so it triggers no
        // cancel or close.
        webView.loadUrl("about:blank");
        webView.setVisibility(View.INVISIBLE);
        webView.requestLayout();
        getFzView().getControllerMain().pauseWebView();
    }

    public void waitingFunzai() {
        // Unlike showFunzai, this leaves currentUri, pageLoadFinishProcessed and the web view
        // untouched.
        errorOccured = false;
        cancelled = CancelledState.NOT_CANCELLED;
    }

    @Override
    public void onJsMessage(String caller, String param) {
        // The page's own ready signal, not WebView's finish callback, is what reveals the view.
        if (caller.equals(getClass().getSimpleName()) && param.equals("main_view_ready")) onPageFinishedImpl();
    }

    void cancelLoading() {
        // The state is set at once; the actual close waits for onPageFinished or the ready
        // message, which then call onCancel.
        cancelled = CancelledState.CANCELLED_FZ_NOT_HIDDEN;
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().stopLoading();
            }
        });
    }

    @Override
    protected int getWebViewId() {
        return R.id.jSWebViewMain;
    }

    @Override
    protected void executeJs(final String jsCode) {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs the script only when the main web view has a non-empty URL, so calls made
                // before any page is loaded are dropped, not queued.
                String url = getFzView().getWebViewMain().getUrl();
                if (url != null && !url.equals("")) {
                    MainFzViewController.super.executeJs(jsCode);
                }
            }
        });
    }

    @Override
    protected void command(String command, final JSONArray params) {
        // Base handling runs first for every command, and fbconnect is also handled here.
        super.command(command, params);
        if (command.equals(FBCONNECT)) {
            connectWithFacebook(params);
        }
    }

    private void connectWithFacebook(final JSONArray params) {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // params[0] names the JavaScript callback and params[1] is the permission
                    // list. For example, ["onLogin", ["email"]] gives the callback onLogin and a
                    // one-element permission array. A malformed array is logged and the callback
                    // is never invoked.
                    final String callback = params.getString(0);
                    JSONArray permissions = params.getJSONArray(1);
                    String[] permsArray = new String[permissions.length()];
                    for (int i = 0; i < permissions.length(); ++i) {
                        permsArray[i] = permissions.getString(i);
                    }
                    facebook.authorize((Activity) getContext(), permsArray, new FacebookAuthCallback() {
                        @Override
                        public void onSuccess() {
                            // On success this builds ;onLogin("…"); with the access token between
                            // the quotes; on failure it builds ;onLogin(null);.
                            String script = ";" + callback + "(\"" + facebook.getAccessToken() + "\");";
                            executeJs(script);
                        }

                        @Override
                        public void onError() {
                            String script = ";" + callback + "(null);";
                            executeJs(script);
                        }
                    });
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, "Unexpected json error", e);
                }
            }
        });
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results so that the Facebook login started by connectWithFacebook can
        // complete.
        facebook.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPageStarted(JSWebView jsWebView, String url, Bitmap favicon) {

    }


    @Override
    public void onPageFinished(JSWebView jsWebView, String url) {
        if (!"about:blank".equals(url)) {
            // A finish on the local assets URL resolves any pending cancel and always takes down
            // the splash.
            if ("file://android_assets/".equals(url)) {
                if (cancelled == CancelledState.CANCELLED_FZ_NOT_HIDDEN) onCancel();
                getFzView().getControllerLoading().hide();
            } else if (!errorOccured && (currentUri != null) && url.contains(currentUri.getHost()) && !pageLoadFinishProcessed) {
                pageLoadFinishProcessed = true;
                if (cancelled == CancelledState.CANCELLED_FZ_NOT_HIDDEN)
                    onCancel();
            }
        }
    }

    private void onPageFinishedImpl() {
        // When not cancelled, the view is revealed on the UI thread and focus moves into the page;
        // otherwise onCancel runs. The splash is hidden in either case.
        if (cancelled == CancelledState.NOT_CANCELLED) {
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWebView().setVisibility(View.VISIBLE);
                    getWebView().requestLayout();
                    getWebView().requestFocus(View.FOCUS_DOWN);
                }
            });

        } else {
            onCancel();
        }
        getFzView().getControllerLoading().hide();
    }

    @Override
    public void onErrorOccured(JSWebView jsWebView, String url, int code) {
        // Only errors for the current host while not cancelled count. A 401 triggers retry, a 403
        // shows the auth error text, and any other code shows the generic HTTP error text.
        if (url.contains(currentUri.getHost()) && (cancelled == CancelledState.NOT_CANCELLED)) {
            if (code == 401) {
                retry();
                return;
            }
            errorOccured = true;
            showErrorPage(getContext().getResources().getString(code == 403 ? R.string.funzay_auth_error : R.string.funzay_http_error));
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        JSWebView webView = getWebView();
        if (webView.getVisibility() == View.VISIBLE) {
            // While the view is visible, back steps through the page's own history via its
            // HistoryBack function; otherwise back is left to other handlers.
            webView.executeJs("HistoryBack()");
            result = true;
        }
        return result;
    }

    @Override
    @JavascriptInterface
    public void retry() {
        FzServiceInterface fzService = getFzView().getFzService();
        // The service is restarted when it is missing, reports that it is not logged in, or its
        // binder call fails.
        boolean restartService = fzService == null;
        if (!restartService) {
            try {
                restartService = !fzService.isLoggedIn();
            } catch (RemoteException e) {
                restartService = true;
            }
        }

        // we need to restart service in case any trouble with service
        if (restartService) {
            logger.log(Level.FINE, "retry with restart service");
            final Context context = getFzView().getContext();
            // Restart path: start the service, blank and hide the main view, and show the splash;
            // no new load is started here.
            context.startService(new Intent(context, FzService.class));
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getFzView().getControllerMain().hideFunzai();
                }
            });
            getFzView().getControllerLoading().show();
        } else {
            logger.log(Level.FINE, "retry only reload");
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reload path: reset the error and finish flags, reload the same currentUri
                    // while hidden, and show the splash until the ready message reveals the view.
                    errorOccured = false;
                    pageLoadFinishProcessed = false;
                    JSWebView webView = getWebView();
                    resumeWebView();
                    webView.loadUrlWithAjax(currentUri);
                    webView.setVisibility(View.INVISIBLE);
                }
            });
            getFzView().getControllerLoading().show();
        }
    }

    private void onCancel() {
        // Marks the close as done before calling closeFunzay, so later onPageFinished events,
        // which test for CANCELLED_FZ_NOT_HIDDEN, do not repeat it.
        cancelled = CancelledState.CANCELLED_FZ_HIDDEN;
        closeFunzay();
    }

    enum CancelledState {
        NOT_CANCELLED, CANCELLED_FZ_NOT_HIDDEN, CANCELLED_FZ_HIDDEN
    }
}
