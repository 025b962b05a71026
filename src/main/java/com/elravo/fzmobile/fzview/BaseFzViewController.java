/*
 * Bridges JavaScript in the app's web views to Android. The annotated methods are callable from
 * page script. command takes a JSON string {"method": name, "params": [...]} and routes it by name
 * to private handlers. Handlers that answer the page build a snippet such as ";cb(value);" and
 * pass it to executeJs, which runs it on the UI thread in the web view found by getWebViewId.
 * Bridge calls arrive off the UI thread, so view work is posted there; the rest is handed to the
 * controllers and observable reached through getFzView.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.R;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.webview.JSWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseFzViewController extends FzViewController
{
    private final Logger logger;
    
    public BaseFzViewController(FzView view)
    {
    
        super(view);
        
        this.logger = Logger.getLogger(getClass().getName());
    }
    
    @android.webkit.JavascriptInterface
    public int getWebviewWidth()
    {
    
        return getFzView().getWidthMeasured();
    }
    
    @android.webkit.JavascriptInterface
    public int getWebviewHeight()
    {
    
        return getFzView().getHeightMeasured();
    }
    
    /**
     * Every group may be empty and find() searches anywhere in the string, so any string
     * containing a dot matches, e.g. "a.b" and "x.y"; strings without a dot are reported false
     * with no lookup.
     */
    private static final String JAVA_PATH_PATTERN_STR = "([a-z0-9]*)\\.([a-z0-9]*\\.)*([a-zA-Z0-9]*)";
    
    private static final Pattern pathPattern =
            Pattern.compile(JAVA_PATH_PATTERN_STR);
    
    /**
     * Expects params [urls, callbackName]. Each dotted entry is compared with the package names of
     * all launcher activities, and the callback gets an object mapping every entry to true or
     * false. For example [["a.b","c"],"cb"] gives ;cb({"a.b":false,"c":false}); when no launcher
     * app lives in package a.b.
     */
    private void canOpenUrl(JSONArray params)
    {
    
        try
        {
            JSONArray urlArr = params.getJSONArray(0);
            
            JSONObject jsonres = new JSONObject();
            
            for (int i = 0; i < urlArr.length(); ++i)
            {
                String url = urlArr.getString(i);
                if (pathPattern.matcher(url).find())
                {
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    
                    PackageManager manager =
                            this.getContext().getPackageManager();
                    List<ResolveInfo> apps =
                            manager.queryIntentActivities(mainIntent, 0);
                    
                    // Defaults to false, so a package without a launcher activity still appears in
                    // the answer.
                    jsonres.put(url, false);
                    
                    for (ResolveInfo ri : apps)
                    {
                        if (ri.activityInfo.packageName.equals(url))
                        {
                            jsonres.put(url, true);
                        }
                    }
                }
                else
                {
                    jsonres.put(url, false);
                }
            }
            
            // org.json escapes slashes as \/; the replace turns them back so URL keys reach the
            // page as written.
            executeJs(MessageFormat.format(";{0}({1});", params.getString(1),
                    jsonres.toString().replace("\\/", "/")));
        }
        catch (JSONException e)
        {
            logger.log(Level.SEVERE,
                    getClass().getSimpleName()
                            + ".canOpenUrl unexpected json exception", e);
        }
        
    }
    
    /**
     * Expects params [relativeQuery, callbackName]. The query is resolved against the view's host
     * URI, and the absolute URI string goes to the event controller along with the callback. Any
     * failure, including missing params, is only logged.
     */
    private void loadEvent(JSONArray params)
    {
        
        try
        {
            String queryString = params.getString(0);
            String callback = params.getString(1);
            
            String category =
                    getFzView().getHost().resolve(queryString).toString();
            getFzView().getControllerEvent().showEvent(category, callback);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, getClass().getSimpleName()
                    + ".loadEvent unexpected exception", e);
        }
    }
    
    @JavascriptInterface
    public void persistentStorageSet(String key, String value)
    {
        logger.log(Level.WARNING, "persistentStorageSet " + key);
        
        // Stored through IoHelper, where persistentStorageGet later reads it by the same key.
        IoHelper.setProperty(getFzView().getContext(), key, value);
    }
    
    @JavascriptInterface
    public void queueNotification(String name)
    {
        getFzView().getControllerNotification().showNotification(name);
        logger.log(Level.WARNING, "queueNotification");
    }
    
    @JavascriptInterface
    public void command(String command)
    {
        try
        {
            // Needs both keys; malformed text or a missing key is logged and nothing runs.
            JSONObject jsonObject = new JSONObject(command);
            command(jsonObject.getString(COMMAND_METHOD_NAME),
                    jsonObject.getJSONArray(COMMAND_PARAMS));
        }
        catch (JSONException e)
        {
            logger.log(Level.SEVERE, "Invalid command: " + command, e);
        }
        
    }
    
    @JavascriptInterface
    public void setResource(String key, int value)
    {
        logger.log(Level.FINE, "setResourceString" + key + value);
        
        // Forwards the amount to the observable as a user reward named by key.
        getFzView().getObservable().onUserReward(key, value);
    }
    
    @JavascriptInterface
    public void showFunzay()
    {
        // With no argument, the location name is empty and there are no parameters.
        showFunzay("", null);
    }
    
    @JavascriptInterface
    public void showFunzay(String controller)
    {
        showFunzay(controller, null);
    }
    
    @JavascriptInterface
    public void showFunzay(String controller, String parameters)
    {
        Constants.Location control = new Constants.Location(controller);
        getFzView().showFunzay(control, parameters);
    }
    
    @JavascriptInterface
    public void retry()
    {
        getFzView().getControllerMain().retry();
    }
    
    @JavascriptInterface
    public void onJsMessage(String data)
    {
        logger.log(Level.FINE, "JsMessage: " + data);
        getFzView().getController().onJsMessage(getClass().getSimpleName(), data);
    }
    
    @JavascriptInterface
    public void onEventsCountChange(int eventsCount)
    {
        logger.log(Level.FINE, "Events count changed: " + eventsCount);
        // Saved under the fixed property name events_number before listeners hear of the change.
        IoHelper.setProperty(getContext(), "events_number", Integer.toString(eventsCount));
        getFzView().getObservable().onEventsCountChange(eventsCount);
    }
    
    @JavascriptInterface
    public void getUserData(String data)
    {
        logger.log(Level.FINE, "Base user data: " + data);
        getFzView().getObservable().onUserData(data);
    }
    
    @JavascriptInterface
    public void openURL(String url)
    {
        logger.log(Level.FINE, "openURL");
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // Failures such as no activity handling the URL surface as RuntimeExceptions, which
            // are caught and logged so the page call returns normally.
            getContext().startActivity(i);
        }
        catch (RuntimeException e)
        {
            logger.log(Level.SEVERE,
                    "Some error at " + getClass().getSimpleName() + ".openURL",
                    e);
        }
    }
    
    @JavascriptInterface
    public void runApp(String appname)
    {
        try
        {
            logger.log(Level.FINE, "runAp " + appname);
            Context c = getContext();
            // Any RuntimeException from an unknown package or a failed launch is caught below and
            // logged.
            c.startActivity(c.getPackageManager()
                    .getLaunchIntentForPackage(appname));
        }
        catch (RuntimeException e)
        {
            logger.log(Level.SEVERE,
                    "Some error at " + getClass().getSimpleName() + ".runApp", e);
        }
    }
    
    @JavascriptInterface
    public void onLoadingClose()
    {
        getFzView().getControllerLoading().onLoadingClose();
    }
    
    @JavascriptInterface
    public void showWelcome()
    {
        // The resource starts with a slash, so showNotification's resolve replaces the host URI's
        // whole path with /notifications/welcome.
        showNotification("/notifications/welcome");
    }
    
    @JavascriptInterface
    public void showNotification(String notificationResource)
    {
        try
        {
            // Both a remote failure in getHost and a bad URI land in the catch below and are only
            // logged.
            URI host = new URI(getFzView().getFzService().getHost());
            URI resource = host.resolve(notificationResource);
            getFzView().getControllerNotification().addNotificationToQueue(resource);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,
                    "Unexpected exception at " + getClass().getSimpleName() + ".showNotification", e);
        }
    }
    
    @JavascriptInterface
    public void closeFunzay()
    {
        getFzView().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Only a visible main view is hidden, so repeated calls fire onHide once per
                    // close.
                    if (getFzView().getWebViewMain().getVisibility() == View.VISIBLE)
                    {
                        getFzView().getControllerMain().hideFunzai();
                        logger.log(Level.FINE, "closeFunzay");
                        getFzView().getObservable().onHide();
                    }
                }
                catch (RuntimeException e)
                {
                    logger.log(Level.SEVERE,
                            "Some error at " + getClass().getSimpleName()
                                    + ".closeFunzay",
                            e);
                }
                
            }
            
        });
    }
    
    @JavascriptInterface
    public void showErrorPage(final String message)
    {
        // The page text is built on the calling thread; only the web view work is posted to the UI
        // thread.
        InputStream is =
                getWebView().getResources()
                        .openRawResource(R.raw.errorpage);
        try
        {
            // Fills the page's placeholders: ERROR_MESSAGE with the given text, RETRY and
            // BACK_TO_GAME with the localized button labels.
            final String data =
                    IOUtils.toString(is, "UTF-8")
                            .replace("ERROR_MESSAGE", message)
                            .replace("RETRY", getContext().getResources().getString(R.string.funzay_retry_button))
                            .replace("BACK_TO_GAME", getContext().getResources().getString(R.string.funzay_bucktogame_button));
            
            getFzView().runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    JSWebView web = getFzView().getWebViewMain();
                    // A hidden main view is made visible and resumed first, so the error page is
                    // actually shown.
                    if (web.getVisibility() != View.VISIBLE) {
                        web.setVisibility(View.VISIBLE);
                        getFzView().getControllerMain().resumeWebView();
                    }
                    
                    web.loadDataWithRoot(data);
                    // FzClient is bound to the main controller, so script on the error page can
                    // call its bridge methods, such as retry.
                    web.addJavascriptInterface(getFzView().getControllerMain(),
                            "FzClient");
                }
                
            });
            
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Couldn't load res/raw/errorpage", e);
        }
        
    }
    
    /**
     * Builds the main page address. With densityDpi 480, parameters "&a=1" and a location whose
     * string form is home, the text ?density=480&comeFrom=game&a=1#home is resolved against the
     * host. That keeps the host's path and replaces its query and fragment. Parameters are
     * appended as given, so they need a leading &; null becomes empty.
     */
    URI getMainViewUri(Constants.Location control, String parameters)
            throws RemoteException, URISyntaxException
    {
        URI host = new URI(getFzView().getFzService().getHost());
        DisplayMetrics metrics =
                getContext().getResources().getDisplayMetrics();
        
        parameters = parameters == null ? "" : parameters;
        String url =
                MessageFormat.format("?density={0}&comeFrom=game{1}#{2}",
                        metrics.densityDpi, parameters,
                        control);
        return host.resolve(url);
    }
    
    static public final String COMMAND_METHOD_NAME = "method";
    static public final String COMMAND_PARAMS = "params";
    
    static public final String COMMAND_EXECUTE_JS_IN_MAIN_WV =
            "executeJSInMainWebView";
    
    static public final String COMMAND_EXECUTE_JS_IN_HIDDEN_WV =
            "executeJSInInvisibleWebView";
    
    static public final String COMMAND_PERSISTENT_STORAGE_GET =
            "persistentStorageGet";
    static public final String COMMAND_SUPPORT_EXTRA_GET = "supportExtraGet";
    
    static public final String COMMAND_CAN_OPEN_URL = "canOpenURL";
    
    static public final String COMMAND_LOAD_EVENT = "loadEvent";
    
    /**
     * Dispatches by exact, case-sensitive name; an unknown name does nothing beyond the log line.
     */
    protected void command(String commandName, JSONArray params)
    {
        logger.log(Level.FINE, "command: calling method " + commandName);
        
        if (commandName.equals(COMMAND_PERSISTENT_STORAGE_GET))
        {
            persistentStorageGet(params);
        }
        else
            if (commandName.equals(COMMAND_SUPPORT_EXTRA_GET))
            {
                supportExtraGet(params);
            }
            else
                if (commandName.equals(COMMAND_EXECUTE_JS_IN_HIDDEN_WV))
                {
                    executeJsInHiddedWebview(params);
                }
                else
                    if (commandName.equals(COMMAND_EXECUTE_JS_IN_MAIN_WV))
                    {
                        executeJSInMainWebView(params);
                    }
                    else
                        if (commandName.equals(COMMAND_CAN_OPEN_URL))
                        {
                            canOpenUrl(params);
                        }
                        else
                            if (commandName.equals(COMMAND_LOAD_EVENT))
                            {
                                loadEvent(params);
                            }
    }
    
    /**
     * Posted to the UI thread because WebView methods must run there. The view is looked up by
     * getWebViewId on each call, so a controller always targets its own web view.
     */
    protected void executeJs(final String jsCode)
    {
        getFzView().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                View mWebView = getFzView().findViewById(
                        getWebViewId());
                // The web view may be wrapped in a RotatedWrapper
                JSWebView fzView =
                        (mWebView instanceof RotatedWrapper) ? (JSWebView) ((RotatedWrapper) mWebView)
                                .getDelegate() : (JSWebView) mWebView;
                fzView.executeJs(jsCode);
            }
        });
        
    }
    
    protected Context getContext()
    {
    
        return getFzView().getContext();
    }
    
    private void persistentStorageGet(JSONArray params)
    {
    
        try
        {
            final String key = params.getString(0);
            // A missing key yields the text null, so the callback receives the string 'null'
            // rather than a JS null.
            String value = IoHelper.getProperty(getFzView().getContext(), key, "null");
            // Escapes the value for a single-quoted JS literal. Backslashes go first so the ones
            // added by later replacements are not doubled, e.g. it's becomes it\'s.
            value = value.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            
            // Produces ;callback('value'); where the callback name is params[1] and the key was
            // params[0].
            String jsCode =
                    new StringBuilder().append(";")
                            .append(params.getString(1))
                            .append("('")
                            .append(value)
                            .append("');").toString();
            
            executeJs(jsCode);
            
        }
        catch (JSONException e)
        {
            logger.log(Level.SEVERE,
                    "BaseFzViewController.persistentStorageGet unexpected json exception",
                    e);
        }
    }
    
    private void supportExtraGet(JSONArray params)
    {
    
        try
        {
            // Uses the same escaping as persistentStorageGet, but the key is fixed as supportExtra
            // and the callback name is params[0].
            String value = IoHelper.getProperty(getFzView().getContext(), "supportExtra", "null");
            value = value.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            
            String jsCode =
                    new StringBuilder().append(";")
                            .append(params.getString(0))
                            .append("('")
                            .append(value)
                            .append("');").toString();
            
            executeJs(jsCode);
            
        }
        catch (JSONException e)
        {
            logger.log(Level.SEVERE,
                    "BaseFzViewController.supportExtraGet unexpected json exception",
                    e);
        }
    }
    
    private void executeJsInHiddedWebview(JSONArray params)
    {
    
        executeJsInWebView(params, getFzView().getControllerHidden());
    }
    
    private void executeJSInMainWebView(JSONArray params)
    {
    
        executeJsInWebView(params, getFzView().getControllerMain());
    }
    
    /**
     * params[0] is raw script text; it runs through the target controller's executeJs, so it
     * reaches that controller's web view rather than this one's.
     */
    protected void executeJsInWebView(JSONArray params,
            BaseFzViewController controller)
    {
    
        try
        {
            
            String jsCode = params.getString(0);
            controller.executeJs(jsCode);
        }
        catch (JSONException e)
        {
            logger.log(Level.SEVERE,
                    "BaseFzViewController.executeJsInWebView unexpected json exception",
                    e);
        }
        
    }
    
}
