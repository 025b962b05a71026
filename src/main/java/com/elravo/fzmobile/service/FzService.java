/*
 * Keeps a login session with a configured host alive on a background worker thread and exposes it
 * to bound clients through an AIDL stub, which reports login state, cookies and host, accepts
 * listeners, and pauses or resumes the worker. onStartCommand loads settings from the intent or
 * from a saved copy, optionally applies a debug config file found in the app files directory, and
 * then starts the worker or restarts it. Each pass of the worker loop waits while paused, waits
 * when the network is down, authorizes with exponential backoff while NOT_AUTHORIZED, or checks
 * cookie expiry and pending push tokens once AUTHORIZED. The binder threads, the connectivity
 * receiver and the worker share the volatile state, alive and active fields and wake each other
 * through activeLocker and networkLocker.
 */
package com.elravo.fzmobile.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.elravo.fzmobile.common.FixedAndroidHandler;
import com.elravo.fzmobile.common.Mutable;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.gcm.GCMRegistrar;
import com.elravo.fzmobile.helpers.DeviceInfo;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.httpandroid.PersistantCookieStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FzService extends Service implements Runnable {
    private static final String ICTEST_FILENAME = "ictest";
    private static final String TESTIC_KEY_HOST = "host";
    private static final String TESTIC_KEY_COOKIE = "cookie";
    /**
     * Shortest gap allowed between two restarts caused by expired cookies; checkCookiesExpiration
     * sleeps off the rest of this minute.
     */
    private static final long MIN_XLD_RENEWAL_TIME = 60 * 1000;
    /**
     * Bounds for the authorize backoff: it starts at one second, doubles after each failure, and
     * never exceeds the one-minute cap, which also bounds the offline wait.
     */
    private static final long SLEEP_TIME_MIN = 1000;
    private static final long SLEEP_TIME_MAX = 60 * 1000;
    private static final String NETWORK_STATE_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final String SERVICE_SETTINGS = "ServiceSettings";

    private volatile PersistantCookieStore cookieStore;
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private volatile boolean receiversRegistered;
    private volatile Settings settings;
    private volatile Thread thread;
    private volatile long sleepTime;
    /**
     * The worker copies this holder into aliveTl when it starts. restartService sets the old
     * holder to false before replacing it, so the old thread sees false and exits while the new
     * thread reads the fresh holder.
     */
    private volatile Mutable<Boolean> alive = new Mutable<Boolean>(true);
    private final ThreadLocal<Mutable<Boolean>> aliveTl = new ThreadLocal<Mutable<Boolean>>();
    private final Object networkLocker = new Object();
    private volatile State state = State.NOT_STARTED;
    private volatile long lastCookieExpireRestart = 0;
    /**
     * Read by the worker on each pass. onPause clears it and onResume sets it and then notifies
     * activeLocker.
     */
    private volatile Mutable<Boolean> active = new Mutable<Boolean>(true);
    private final Object activeLocker = new Object();
    /**
     * A copy-on-write list, so binder threads can add or remove listeners while the worker is
     * iterating over it to send callbacks.
     */
    private List<FzServiceListener> listeners = new CopyOnWriteArrayList<FzServiceListener>();
    private final FzServiceInterface.Stub binder = new FzServiceInterface.Stub() {
        @Override
        public boolean isLoggedIn() throws RemoteException {
            return FzService.this.state == State.AUTHORIZED;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public List<String> getCookies() throws RemoteException {
            // Each cookie becomes a Set-Cookie style line. For example, sid=abc with path "/" and
            // no expiry gives "sid=abc;  path=/; httponly", with a double space because the empty
            // expires part still takes its place.
            List<String> result = new ArrayList<String>();
            List<Cookie> cookies = cookieStore.getCookies();
            SimpleDateFormat logDateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
            for (Cookie cookie : cookies) {
                String expires = "";
                if (cookie.getExpiryDate() != null) {
                    // Cookie expiry dates are written in GMT, as the literal 'GMT' in the pattern
                    // states.
                    logDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    expires = MessageFormat.format("expires={0};", logDateFormat.format(cookie.getExpiryDate()));
                }
                String path = "";
                if (cookie.getPath() != null) {
                    path = MessageFormat.format("path={0};", cookie.getPath());
                }
                result.add(MessageFormat.format("{0}={1}; {2} {3} httponly", cookie.getName(), cookie.getValue(), expires, path));
            }
            return result;
        }

        @Override
        public String getHost() throws RemoteException {
            URI host = FzService.this.getHost();
            return host == null ? null : host.toString();
        }

        @Override
        public void addListener(FzServiceListener listener) throws RemoteException {
            listeners.add(listener);
        }

        @Override
        public void removeListener(FzServiceListener listener) throws RemoteException {
            listeners.remove(listener);
        }

        @Override
        public void resetCookies() throws RemoteException {
            cookieStore.clear();
        }

        @Override
        public boolean isAlive() throws RemoteException {
            return alive.get();
        }

		@Override
		public void onResume() {
			// The flag must be set before notifyAll, or the woken worker could see active still
			// false and go back to waiting.
			active.set(true);
			synchronized (activeLocker) {
				activeLocker.notifyAll();
			}
		}

		@Override
		public void onPause() throws RemoteException {
			// Only the flag changes here. The worker notices it at the start of its next loop
			// pass, not immediately.
			active.set(false);
		}

		@Override
		public boolean isPaused() throws RemoteException {
			return !active.get();
		}
    };

    enum State {
        NOT_STARTED,
        NOT_AUTHORIZED,
        AUTHORIZED;
    }

    private JSONObject testConfig = new JSONObject();

    private final BroadcastReceiver mNetworkAvailableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // This receiver only wakes the worker when a network becomes available. When
            // connectivity is lost, the worker finds out by polling isNetworkAvailable.
            if (intent.getAction().equals(NETWORK_STATE_CHANGE_ACTION)) {
                if (isNetworkAvailable()) {
                    synchronized (networkLocker) {
                        networkLocker.notifyAll();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getBaseContext();
        cookieStore = new PersistantCookieStore(context);
        HttpManager.getInstance().setCookieStore(cookieStore);

        IntentFilter connIntentFilter = new IntentFilter();
        connIntentFilter.addAction(NETWORK_STATE_CHANGE_ACTION);
        registerReceiver(mNetworkAvailableReceiver, connIntentFilter);
        receiversRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int res = super.onStartCommand(intent, flags, startId);
        // Debug mode is on only when an "ictest" file exists. It clears WebView cookies, loads
        // host and cookies from that file, replaces the log handlers and clears the GCM
        // registered-on-server flag so that registration is sent again.
        if (isTestFileExist()) {
            CookieSyncManager.createInstance(getBaseContext());
            CookieManager.getInstance().removeAllCookie();
            loadTestConfig();
            loadTestCookies();
            setNewHandlersToLogger();
            GCMRegistrar.setRegisteredOnServer(this.getBaseContext(), false);
            logger.log(Level.SEVERE, "Warning! IC SDK works in debug mode.");
        }
        loadSettings(intent);
        if (settings != null && settings.getGameValuesProvider().isGcmEnabled()) {
            GCMRegistrar.checkManifest(getApplicationContext());
        }

        sleepTime = SLEEP_TIME_MIN;
        // With no host from the test file or settings, no worker is started. restartService is
        // reached only after startImpl has run, so thread is non-null by then.
        if (getHost() != null) {
            if (state == State.NOT_STARTED) startImpl();
            else restartService();
        }
        return res;
    }

    private void restartService() {
        // The old worker's holder is set to false before the new holders are created, so the old
        // thread stops even if it is the thread calling this method.
        alive.set(false);
        thread.interrupt();
        alive = new Mutable<Boolean>(true);
        active = new Mutable<Boolean>(true);
        startImpl();
    }

    private void loadSettings(Intent intent) {
        Settings tmpSettings = null;
        // The intent extra takes priority. When it is missing, for example when the service is
        // restarted without an intent, the copy saved from an earlier start is used instead.
        if (intent != null) {
            tmpSettings = (Settings) intent.getSerializableExtra("KEY_SETTINGS");
        }
        if (tmpSettings == null) {
            try {
                settings = (Settings) IoHelper.loadObject(getApplicationContext(), SERVICE_SETTINGS);
            } catch (FileNotFoundException e) {
                // If loading fails, settings keeps its previous value, which may be null, and
                // getHost may then return null.
                logger.log(Level.SEVERE, "Could not find service setting when the file should exist", e);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unexpected exception while loading service settings", e);
            }
        } else {
            GameValuesProvider provider = tmpSettings.getGameValuesProvider();
            // Only a SafeProvider-wrapped copy is written to storage, while the in-memory settings
            // keep the provider exactly as it came in the intent.
            provider = new SafeProvider(provider);
            Settings safeSettings = new Settings(provider);
            IoHelper.saveObject(getApplicationContext(), SERVICE_SETTINGS, safeSettings);
            settings = tmpSettings;
            logger.log(Level.FINE, "settings for intent " + provider);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    private void startImpl()
    {
        state = State.NOT_AUTHORIZED;
        alive.set(true);
        active.set(true);
        thread = new Thread(this);
        thread.start();
        logger.log(Level.INFO, "Service started");
    }

    public void destroy() {
        // The thread is only stopped when startImpl has run. The receiver flag makes sure
        // unregisterReceiver is called once, even if destroy is called again.
        if (state != State.NOT_STARTED) {
            alive.set(false);
            thread.interrupt();
            state = State.NOT_STARTED;
            logger.log(Level.INFO, "Service finished");
        }
        if (receiversRegistered) {
            unregisterReceiver(mNetworkAvailableReceiver);
            receiversRegistered = false;
        }
    }

    @Deprecated
    public void createSession() {

    }

    @Override
    public void run() {
        // The worker captures the current alive holder, so a later restart that swaps the field
        // does not keep this thread running.
        aliveTl.set(alive);
        sleepTime = SLEEP_TIME_MIN;
        FzUDID_manager.sync(this, getHost());
        registerForGCM();
        while (aliveTl.get().get()) {
        	// While paused, the worker blocks with no timeout until onResume notifies it or the
        	// thread is interrupted.
        	if(!active.get()) {
        		logger.log(Level.INFO, "Service thread paused");
        		synchronized (activeLocker) {
        	        try {
        	            activeLocker.wait();
        	        } catch (InterruptedException ignored) {
        	        }
        		}
        		logger.log(Level.INFO, "Service thread resumed");
        	}
            else if (isNetworkAvailable()) {
                try {
                    switch (state) {
                        case NOT_AUTHORIZED:
                            authorize();
                            break;
                        case AUTHORIZED:
                            checkCookiesExpiration();
                            checkAndSendPendingPushTokens();
                            break;
                    }//switch(state)
                }
                catch (RuntimeException e) {
                    logger.log(Level.SEVERE, "Unexpected exception at Core.run", e);
                }
                //Avoid CPU locking and give system time for other tasks
                DeviceInfo.sleep(4000);
            } // end if
            else {
                // Error code 5 means no network. The worker then waits up to SLEEP_TIME_MAX or
                // until the connectivity receiver reports that a network is back.
                sendErrorToListeners(5);
                logger.log(Level.WARNING, "Network is anawailable");
                synchronized (networkLocker) {
                    try {
                        networkLocker.wait(SLEEP_TIME_MAX);
                    }
                    catch (InterruptedException e) {
                        // has been awakened
                    }
                }
            } //end else
        } // end while
        logger.log(Level.INFO, "Service thread stopped");
    }

    private void checkCookiesExpiration() {
        // This can be called only from the worker thread. restartService sets this thread's own
        // holder to false and starts a replacement, so this thread ends after its current pass.
        if (haveCookiesExpired()) {
            long time = System.currentTimeMillis();
            long timeSinceLastRestart = time - lastCookieExpireRestart;
            // For example, if the last restart was 20 s ago, the thread sleeps 40 s first. If it
            // is interrupted during that sleep and its holder is false, it returns without
            // restarting.
            if (timeSinceLastRestart < MIN_XLD_RENEWAL_TIME) {
                try {
                    Thread.sleep(MIN_XLD_RENEWAL_TIME - timeSinceLastRestart);
                }
                catch (InterruptedException e) {
                    if(!aliveTl.get().get()) return;
                }
            }
            lastCookieExpireRestart = time;
            restartService();
        }
    }

    private void checkAndSendPendingPushTokens() {
        Context context = this.getBaseContext();
        // This acts only when the device has a GCM registration that is not yet marked as sent to
        // the server. The check runs again on every authorized pass while that stays true.
        if (!GCMRegistrar.isRegistered(context) || GCMRegistrar.isRegisteredOnServer(context)) return;
        IoHelper.setProperty(context, "push_token", GCMRegistrar.getRegistrationId(context));
        for (FzServiceListener l : listeners) {
            try {
                l.onPushTokenUpdated();
            } catch (RemoteException ex) {
                logger.log(Level.SEVERE, "Unexpected exception", ex);
            }
        }
    }

    private void registerForGCM() {
        String senderId = settings.getGameValuesProvider().getCustomGcmSenderID();
        Context context = this.getBaseContext();
        // A non-empty custom sender id is stored. Otherwise the literal below is stored, but only
        // when GCM is enabled.
        if (senderId!=null && !senderId.equals("")) {
            IoHelper.setProperty(context, "gcm_sender_id", senderId);
        } else if(settings.getGameValuesProvider().isGcmEnabled()){
            senderId = "YOUR_GCM_SENDER_ID";
            IoHelper.setProperty(context, "gcm_sender_id", senderId);
        }
        // Registration is skipped when GCM is disabled, when the device is already registered, or
        // when checkDevice rejects the device.
        if(!settings.getGameValuesProvider().isGcmEnabled() || GCMRegistrar.isRegistered(context)) return;
        try {
            GCMRegistrar.checkDevice(context);
        } catch (UnsupportedOperationException  e) {
            logger.log(Level.SEVERE, "This device don't support GCM. Register request wasn't be sended.");
            return;
        }

        GCMRegistrar.register(context, senderId);
    }

    private void authorize() {
        boolean authorized = false;
        try {
            if(getHost()==null || getHost().toString().length() == 0) throw new LoginFailedException("Host not specified");
            String supportId = IoHelper.getProperty(getBaseContext(), "inGamePlayerId", "");
            // With no stored support id, the method returns without backoff, so retries are paced
            // only by the loop's fixed sleep.
            if(supportId.length() == 0){
                logger.log(Level.INFO, "Failed to authorize, because support id is not installed");
                return;
            }
            logger.log(Level.FINE, "Trying to log in");
            LoginManager loginManager = new LoginManager(getApplicationContext(), settings.getGameValuesProvider());
            loginManager.login(getHost());
            sleepTime = SLEEP_TIME_MIN;
            setState(State.AUTHORIZED);
            for (FzServiceListener l : listeners) {
                try {
                    l.onInit();
                } catch (RemoteException e) {
                	logger.log(Level.SEVERE, "Unexpected exception", e);
                }
            }
            logger.log(Level.FINE, "Log in succeed");
            authorized = true;
        }
        catch (LoginFailedException e) {
            // Listener error codes: 2 for login failure (including a missing host), 3 for an
            // unreachable host, 1 for a connect timeout and 4 for other I/O errors.
            sendErrorToListeners(2);
            logger.log(Level.WARNING, "Failed to authorize", e);
        }
        catch (HttpHostConnectException e) {
            sendErrorToListeners(3);
            logger.log(Level.INFO, "Failed to authorize, because host is unavailable", e);
            // We wont to wait much longer since host is down
            sleepTime = SLEEP_TIME_MAX;
        }
        catch (ConnectTimeoutException e) {
            sendErrorToListeners(1);
            logger.log(Level.INFO, "Failed to authorize due to connect timeout error", e);
            // We wont to wait much longer since host is down
            sleepTime = SLEEP_TIME_MAX;
        }
        catch (IOException e) {
            sendErrorToListeners(4);
            logger.log(Level.INFO, "Failed to authorize due to IOError", e);
        }
        // Backoff trace after plain login failures: sleep 1 s, 2 s, 4 s and so on up to 60 s.
        // Connect errors set 60 s before sleeping, and success resets the backoff to 1 s.
        if (!authorized) {
            DeviceInfo.sleep(sleepTime);

            // Next sleep time is greater then current
            sleepTime *= 2;
            // In any case sleep time must not be larger then SLEEP_TIME_MAX
            sleepTime = Math.min(sleepTime, SLEEP_TIME_MAX);
        }
    }

    private void sendErrorToListeners(int errorCode) {
    	for (FzServiceListener l : listeners) {
        	try {
        		l.onError(errorCode);
        	} catch (RemoteException ex) {
        		logger.log(Level.SEVERE, "Unexpected exception on send error code", ex);
        	}
        }
	}

	private void setNewHandlersToLogger() {
        Logger l = Logger.getLogger("");
        for (Handler h : l.getHandlers()) {
            // Every root handler is removed except one whose toString is "JSLOGGER".
            if (!h.toString().equals("JSLOGGER")) l.removeHandler(h);
        }
        l.setLevel(Level.ALL);
        // Logging output is enabled only when the test file has a boolean log_enabled set to true.
        // A missing or non-boolean value leaves it false.
        Boolean isLogEnabled = false;
        try {
            if (testConfig.has("log_enabled")) {
                isLogEnabled = testConfig.getBoolean("log_enabled");
            }
        } catch (JSONException ignored) {
        }
        Handler androidHandler = new FixedAndroidHandler(isLogEnabled);
        androidHandler.setLevel(Level.ALL);
        l.addHandler(androidHandler);
    
    }

    private boolean haveCookiesExpired() {
        // A true result from clearExpired is treated as "cookies have expired", and that triggers
        // a service restart.
        return cookieStore.clearExpired(new Date());
    }

    private void setState(State state) {
        this.state = state;
    }

    private URI getHost() {
        // A host from the test file overrides the one from settings. An empty or malformed test
        // host falls back to settings.
        URI host = getTestHost();
        if (host == null) {
            if (settings != null) host = settings.getHost();
        }
        return host;
    }

    private URI getTestHost() {
        URI host = null;
        try {
            if (testConfig.has(TESTIC_KEY_HOST)) {
                String hostString = testConfig.getString(TESTIC_KEY_HOST);
                if (!hostString.equals("")) host = new URI(hostString);
            }
        } catch (JSONException ignored) {
        } catch (URISyntaxException e) {
            logger.log(Level.WARNING, "Wrong syntax of host in testic file");
        }
        return host;
    }

    private boolean isTestFileExist() {
        File sdcard;
        // The same location rule is used in loadTestConfig: the external app files directory when
        // storage is mounted, otherwise the data directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdcard = getExternalFilesDir(null);
        } else {
            sdcard = Environment.getDataDirectory();
        }

        File[] foundFiles;
        if ((sdcard == null) || (!sdcard.isDirectory())) return false;
        else {
            foundFiles = sdcard.listFiles(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String s) {
                            return s.equals(ICTEST_FILENAME);
                        }
                    }
            );
            return (foundFiles != null && foundFiles.length > 0);
        }
    }

    private void loadTestConfig() {
        File sdcard;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) sdcard = getExternalFilesDir(null);
        else sdcard = Environment.getDataDirectory();
        File[] foundFiles;
        if ((sdcard == null) || (!sdcard.isDirectory())) {
            testConfig = new JSONObject();
            return;
        }
        else foundFiles = sdcard.listFiles(
                new FilenameFilter() {
                    public boolean accept(File file, String s) {
                        return s.equals(ICTEST_FILENAME);
                    }
                }
        );
        // The first matching file is used. On a read or parse failure, or when no file is found,
        // testConfig is reset to an empty object so later lookups find no keys.
        if (foundFiles != null && foundFiles.length > 0) {
            File config = foundFiles[0];
            String configString;
            try {
                configString = FileUtils.readFileToString(config);
                testConfig = new JSONObject(configString);
                return;
            } catch (IOException e) {
                logger.log(Level.SEVERE, "IoError occured while loading test file");
            } catch (JSONException e) {
                logger.log(Level.SEVERE, "Could not parse test file");
            }
        }
        testConfig = new JSONObject();
    }

    private static Cookie parseCookie(JSONObject jCookie) throws JSONException {
        // Entries without both name and value give null and are skipped by the caller. The cookies
        // created here carry only a name and a value.
        if (!jCookie.has("name") || !jCookie.has("value")) return null;
        return new BasicClientCookie(jCookie.getString("name"), jCookie.getString("value"));
    }

    private void loadTestCookies() {
        boolean hasCookeis = testConfig.has(TESTIC_KEY_COOKIE);
        try {
            if (hasCookeis) {
                // The "cookie" entry may be an array of cookie objects or a single object. A JSON
                // error stops the remaining entries from loading and is otherwise ignored.
                Object commonCookieArray = testConfig.get(TESTIC_KEY_COOKIE);
                if (commonCookieArray instanceof JSONArray) {
                    JSONArray jCookieArray = (JSONArray) commonCookieArray;
                    if (jCookieArray.length() <= 0) return;
                    for (int i = 0; i < jCookieArray.length(); i++) {
                        Cookie cookie = parseCookie((JSONObject) jCookieArray.get(i));
                        if (cookie != null) cookieStore.addCookie(cookie);
                    }
                } else if (commonCookieArray instanceof JSONObject) {
                    Cookie cookie = parseCookie((JSONObject) commonCookieArray);
                    if (cookie != null) cookieStore.addCookie(cookie);
                }
            }
        } catch (JSONException ignored) {
        }
    }

    private boolean isNetworkAvailable() {
        // This starts as true, so if the network-state permission is missing, the
        // SecurityException leaves the worker treating the network as available.
        boolean res = true;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = null;
            if (cm != null) {
                activeNetwork = cm.getActiveNetworkInfo();
            }
            res = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
        } catch (SecurityException e) {
            logger.log(Level.WARNING, "Need to be permission ACCESS_NETWORK_STATE added in Manifest");
        }
        return res;
    }
}
