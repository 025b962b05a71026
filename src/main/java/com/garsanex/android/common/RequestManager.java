/*
 * Builds, signs, sends and checks HTTP requests to the game server. post and get go through
 * sendRequest, which appends device details, and then createRequest. For signed requests,
 * createRequest wraps the data in buildParams, which adds an MD5 hash over the secret, the device
 * ids and a random number. dispatch then runs executeRequest on the calling thread, on a shared
 * worker thread fed by requestQueue, or in an AsyncTask, and reports to a RequestCallback.
 * parseResponse checks replies of the form "hash=...&json=...": it verifies the hash and that the
 * echoed rand matches the request id.
 */
package com.garsanex.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandActivity;
import com.garsanex.android.islandcn.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RequestManager {

    //region INTERFACES
    public static interface RequestCallback {
        void onResponse(int requestId, byte[] response);
        void onData(ByteArrayOutputStream accumulatedResponse);
        boolean isCancelled();
        void onFailure();
    }

    /**
     * Has empty handlers to override. Because cancelled is volatile, a setCancelled call from any
     * thread is seen by the reading thread; the transfer stops after the current chunk and
     * onFailure is called.
     */
    public static class CancellableCallback implements RequestCallback {
        protected volatile boolean cancelled = false;

        @Override
        public void onResponse(int requestId, byte[] response) {

        }

        @Override
        public void onData(ByteArrayOutputStream accumulatedResponse) {

        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void onFailure() {

        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }
    //endregion

    private static RequestManager instance;
    private boolean skipCheck = false; // skips response hash verification
    /**
     * When true, parseResponse accepts replies without comparing their rand to the request id.
     */
    private boolean skipRandCheck = false;
    private Context context;
    private String secretKey;
    int timeout;

    /**
     * Guarded by this. It is null whenever no worker is running, which tells dispatch to start a
     * new one.
     */
    private Thread workerThread = null;

    /**
     * A concurrent queue, so dispatch can add requests while the worker polls, without a lock.
     */
    private ConcurrentLinkedQueue<Request2> requestQueue = new ConcurrentLinkedQueue<Request2>();

    /**
     * Returns null until a RequestManager has been constructed. Each new constructor call replaces
     * the stored instance.
     */
    public static RequestManager getInstance(){
        return instance;
    }

    /**
     * The game server's address, to which each endpoint's path is added: the "server_url" setting
     * in ApplicationPrefsFile where one is set (the host points it at its server's port), else the
     * string resource server_url.
     */
    public static String getServerUrl(Context context) {
        return context.getSharedPreferences("ApplicationPrefsFile", 0).getString("server_url", context.getString(R.string.server_url));
    }

    /**
     * The secret set here feeds the request hash in buildParams, getAuthToken and verifyHash.
     */
    public RequestManager(Context aContext) {
        context = aContext;
        secretKey = "YOUR_REQUEST_SECRET";
        timeout = 0;

        instance = this;
    }

    public void setSkipCheck(boolean aValue) {
        skipCheck = aValue;
    }

    public void setSkipRandCheck(boolean aValue) {
        skipRandCheck = aValue;
    }

    /**
     * Returns -1 if the package manager can't find this package, and buildParams then sends
     * version=-1.
     */
    public int getVersionCode() {

        int result = -1;
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return result;
    }

    /**
     * Returns null in the same case, which String.format writes into requests as "ver=null".
     */
    public String getVersionName() {
        String result = null;
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return result;
    }

    /**
     * The id the game's server knows this device by, the guid sent with every signed request.
     */
    public String getUserId() {
        return DeviceIds.getGuid(context);
    }

    /**
     * A token for the user id, made with the request secret like the request hashes, so the
     * server can check it.
     */
    public String getAuthToken() {
        return Md5Util.md5(secretKey + getUserId());
    }

    /**
     * Tries Settings.Secure first and then Settings.System. If the second lookup throws, the
     * result is the empty string.
     */
    public String getAndroidId() {
        Context context = org.cocos2d.g.c.g().b();
        String android_id = null;
        try {
            android_id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (android_id == null) {
            android_id = "";
            try {
                android_id = Settings.System.getString(context.getApplicationContext().getContentResolver(), Settings.System.ANDROID_ID);
            } catch (Exception e) {
            }
        }

        return android_id;
    }

    /**
     * The hash covers, in order: the secret, the android id, the imei, the raw data, the same imsi
     * through signHash fields that are sent, and then rand with no separator. The receiver must
     * rebuild exactly this string. Example: with signHash 3 and rand 123456789, the hashed text
     * ends "signHash=3123456789".
     */
    private String buildParams(String dataString, int rand) {

        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // If the telephony lookup throws, for example without phone-state permission, both values
        // stay "0". A null imsi is sent as an empty value.
        String imei = "0", imsi = "0";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
            imsi = tm.getSubscriberId();
        } catch(Exception e ) {
        }

        if (imsi == null)
            imsi = "";

        // The scene index from IslandActivity.getSceneIndex is sent as signHash and is also
        // covered by the hash.
        int signHash = ((IslandActivity)org.cocos2d.g.c.g().b()).getSceneIndex();
        String signHashStr = String.valueOf(signHash);

        String randStr = randStr = "" + rand;
        String saveIDStr = null;
        saveIDStr = ServiceLocator.getSessionInfo().getSaveId();

        if (saveIDStr == null) {
            saveIDStr = "";
        }

        StringBuilder builder = new StringBuilder(200);
        builder.append(secretKey);
        builder.append(android_id);
        builder.append(imei);
        builder.append(dataString);
        builder.append(String.format("&imsi=%s&", imsi));
        builder.append(String.format("uniq=%s&", DeviceIds.getUniqueId(context)));
        builder.append(String.format("guid=%s&", DeviceIds.getGuid(context)));
        builder.append(String.format("version=%d&", getVersionCode()));
        builder.append(String.format("ver=%s&", getVersionName()));
        builder.append(String.format("saveID=%s&", saveIDStr));
        builder.append(String.format("signHash=%s", signHashStr));
        builder.append(randStr);


        String hashStr = Md5Util.md5(builder.toString());

        // The sent parameters repeat the hashed values except the secret, which is hashed but
        // never included. The data goes in raw after "action=", so its own &-separated pairs, such
        // as the appended device info, become top-level parameters.
        builder = new StringBuilder(200);

        builder.append(String.format("udid=%s&", android_id));
        builder.append(String.format("imei=%s&", imei));
        builder.append(String.format("rand=%s&", randStr));
        builder.append(String.format("hash=%s&", hashStr));
        builder.append(String.format("action=%s&", dataString));
        builder.append(String.format("imsi=%s&", imsi));
        builder.append(String.format("uniq=%s&", DeviceIds.getUniqueId(context)));
        builder.append(String.format("guid=%s&", DeviceIds.getGuid(context)));
        builder.append(String.format("version=%d&", getVersionCode()));
        builder.append(String.format("ver=%s&", getVersionName()));
        builder.append(String.format("saveID=%s&", saveIDStr));
        builder.append(String.format("signHash=%s", signHashStr));

        return builder.toString();
    }

    /**
     * Holds one request's target, connect timeout and callback, plus the response bytes after it
     * runs. A non-null body marks a POST. requestId is the rand for signed requests and 0
     * otherwise.
     */
    private class Request2 {
        URL url;
        int timeout;
        RequestCallback callback;
        byte[] response;

        String body;

        int requestId;
    }

    /**
     * For a GET the data goes into the query string, and for a POST into the body. The full URL is
     * logged either way. Returns null on a malformed URL, and callers then drop the request.
     */
    private Request2 createRequest(String url, String data, boolean getRequest, boolean signed, int rand) {
        Request2 request = new Request2();

        if (signed) {
            data = buildParams(data, rand);
        }

        if (getRequest) {
            url += "?" + data;
        }
        Log.v("request:", getRequest ? url : url + "?" + data);
        try {
            request.url = new URL(url);
            if(!getRequest) {
                request.body = data;
            }

        } catch (MalformedURLException e) {
            if (url != null)
                Log.e("RequestManager", url);
            else
                Log.e("RequestManager", "urlString == null");
            e.printStackTrace();
            return null;
        }

        return request;
    }

    /**
     * Writes the body if there is one, because setDoOutput makes an HTTP connection send a POST.
     * It then reads 4096-byte chunks and calls onData with the growing buffer. A cancellation
     * throws InterruptedException, which the catch block turns into false with no response. Any
     * other exception, including an HTTP error status from getInputStream, also gives false.
     */
    private boolean executeRequest(Request2 req) {
        boolean isSuccess = true;
        try {
            URLConnection connection = req.url.openConnection();
            // Only the connect timeout is set, and 0 means wait indefinitely. No read timeout is
            // set.
            connection.setConnectTimeout(req.timeout);
            connection.setRequestProperty("Connection", "close");

            if (req.body != null) {
                connection.setDoOutput(true);
                // The writer uses the platform's default charset for the body.
                OutputStreamWriter _wr = new OutputStreamWriter(connection.getOutputStream());
                _wr.write(req.body);
                _wr.flush();
                _wr.close();
            }
            ByteArrayOutputStream ous = new ByteArrayOutputStream();

            int read = 0;
            byte[] bytes = new byte[4096];

            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());

            read = bis.read(bytes);
            while (read > -1) {
                ous.write(bytes, 0, read);
                if (req.callback != null) {
                    req.callback.onData(ous);
                }
                read = bis.read(bytes);
                if (req.callback != null && req.callback.isCancelled())
                    throw new InterruptedException("cancelled by user");
            }
            ous.flush();

            req.response = ous.toByteArray();
            Log.v("RequestManager", "Request from " + req.url.getHost() + req.url.getPath() + " success: " + new String(req.response));
        } catch (Exception e) {
            Log.v("RequestManager", "Request failed: " + e.getLocalizedMessage());
            isSuccess = false;
        }

        return isSuccess;
    }

    //threadOption:
    //0- send on same thread
    //1- use worker thread
    //2- use AsyncTask
    private void dispatch(final Request2 req, int threadOption) {

        // Option 0 blocks the caller for the whole transfer and then calls the callback on the
        // same thread.
        if (threadOption == 0) {
            boolean isSuccess = executeRequest(req);
            if(req.callback != null) {
                if( isSuccess)
                    req.callback.onResponse(req.requestId, req.response);
                else
                    req.callback.onFailure();
            }
        } else if (threadOption == 1) {
            // The request is queued before the lock is taken. The worker clears workerThread only
            // under the same lock, and only after finding the queue empty. So a request added here
            // is either picked up by the running worker or makes this block start a new one.
            requestQueue.add(req);

            synchronized (this) {
            if (workerThread == null) {
                workerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Request2 r2;
                        // The worker runs requests one at a time, in FIFO order, and calls their
                        // callbacks on its own thread.
                        while (true) {
                            r2 = requestQueue.poll();
                            if (r2 == null) {
                                // The queue is checked again under the lock because a dispatch may
                                // have added a request after poll returned null. Exiting without
                                // this check could strand that request.
                                synchronized (RequestManager.this) {
                                    if (requestQueue.isEmpty()) {
                                        workerThread = null;
                                        break;
                                    }
                                }
                            } else {
                                boolean isSuccess = executeRequest(r2);
                                if(r2.callback != null) {
                                    if( isSuccess)
                                        r2.callback.onResponse(r2.requestId, r2.response);
                                    else
                                        r2.callback.onFailure();
                                }
                            }
                        }
                    }
                });
                workerThread.start();
            }
            }
        } else if (threadOption == 2) {

            // Option 2 runs the transfer on a background thread and calls the callback in
            // onPostExecute on the main thread. Unlike the other options, it also treats a null
            // response as a failure.
            new AsyncTask<Request2, Void, Void>() {
                Request2 req;
                private boolean isSuccess;
                @Override
                protected Void doInBackground(Request2... requests) {
                    req = requests[0];
                    isSuccess = executeRequest(req);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if(req.callback != null) {
                        if (isSuccess && req.response!= null)
                            req.callback.onResponse(req.requestId, req.response);
                        else
                            req.callback.onFailure();
                    }
                }
            }.execute(req);
        } else {
            // An unknown option drops the request without calling the callback.
            Log.e("RequestManager: ", "unknown threadOption!");
        }
    }

    /**
     * Example output: "model=ABC+1&res=720x1280&sysver=30&time=<epoch
     * seconds>&lang=en&country=US&ds=<free bytes>". Only model is URL-encoded in a way that
     * matters; sysver is digits only. ds is available blocks times block size on the data
     * partition.
     */
    private String buildDeviceInfo() {
        String model = android.os.Build.MODEL;
        try {
            model  = URLEncoder.encode(model, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        String res = String.format("%dx%d", width, height);

        String sysver = "" + Build.VERSION.SDK_INT;
        try {
            sysver  = URLEncoder.encode(sysver, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        // Milliseconds are scaled to seconds and truncated by the cast to long.
        double d = System.currentTimeMillis();
        d = d * 0.001;
        String time = String.format("%d", (long)d);

        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long availableBytes = availableBlocks * blockSize;
        String ds = "" + availableBytes;

        String result = String.format("model=%s&res=%s&sysver=%s&time=%s&lang=%s&country=%s&ds=%s", model, res, sysver, time, lang, country, ds);

        return result;
    }

    /**
     * rand is drawn from CommonUtils.randomInt between 100000000 and 999999999. The device info is
     * appended before signing, so it ends up inside the action value and under the hash. For
     * signed requests rand becomes the requestId that parseResponse checks.
     */
    private void sendRequest(String urlString, String dataString, int timeout, boolean getRequest, boolean signed, int threadOption, RequestCallback callback) {

        int rand = CommonUtils.randomInt(100000000, 999999999);

        String devInfo = buildDeviceInfo();
        dataString = dataString + "&" + devInfo;

        Request2 req = createRequest(urlString, dataString, getRequest, signed, rand);
        if(req == null)
            return;
        req.timeout = timeout;
        req.callback  = callback;
        if (signed)
            req.requestId = rand;

        dispatch(req, threadOption);
    }

    /**
     * Always signed, and the data is sent as the POST body.
     */
    public void post(String urlString, String dataString, int timeout, int threadOption, RequestCallback callback) {
        sendRequest(urlString, dataString, timeout, false, true, threadOption, callback);
    }

    /**
     * Always signed, and the signed data is sent in the query string.
     */
    public void get(String urlString, String dataString, int timeout, int threadOption, RequestCallback callback) {
        sendRequest(urlString, dataString, timeout, true, true, threadOption, callback);
    }

    /**
     * Sends an unsigned GET with dataString as the raw query, with no device info and no callback,
     * and requestId stays 0. useThread picks the worker thread; otherwise the request runs on the
     * calling thread.
     */
    public void sendWithThread(String urlString, String dataString, int timeout, boolean useThread) {
        Request2 req = createRequest(urlString, dataString, true, false, 0);
        if(req == null)
            return;
        req.timeout = timeout;
        int threadOption = useThread ? 1 : 0;
        dispatch(req, threadOption);
    }


    /**
     * Here the secret goes after the data, the reverse of the request hash in buildParams. With
     * skipCheck set, every hash is accepted.
     */
    private boolean verifyHash(String hashStr, String dataStr) {
        String tmp = dataStr + secretKey;
        String ourHash = Md5Util.md5(tmp);

        boolean result = skipCheck ? true : hashStr.equals(ourHash);
        return result;
    }

    /**
     * Expects the trimmed reply "<name containing hash>=<value>&json=<json>". Example:
     * "hash=abc&json={...\"rand\":\"123456789\"...}" with requestId 123456789 returns the parsed
     * map when md5(json + secret) equals "abc". Any failed step returns null. A reply with a
     * non-zero error returns only its error and msg, and skips the rand check.
     */
    public HashMap<String, Object> parseResponse(int requestId, String requestString) {

        String str = requestString.trim();

        HashMap<String, Object> result = null;

        int idx1 = str.indexOf("&");
        do {
            if (idx1 == -1 || idx1 == 0)
                break;
            String hashStr = str.substring(0, idx1);
            // The hash pair must split into exactly two parts. An empty value, or a value
            // containing '=', rejects the reply.
            String[] strs = hashStr.split("=");

            if (strs.length != 2)
                break;

            // This is a substring test, so any key containing "hash" is accepted.
            if (!strs[0].contains("hash"))
                break;

            str = str.substring(idx1 + 1);

            idx1 = str.indexOf("=");
            // Requiring the index to be at least 4 lets the next check demand that the key is
            // exactly "json".
            if (idx1 == -1 || idx1 < 4)
                break;

            String jsonPrefix = str.substring(0, idx1);
            if (!jsonPrefix.equals("json"))
                break;

            String json = str.substring(idx1 + 1);
            // The hash is checked against the raw JSON text, so the receiver's hash must cover the
            // same bytes, whitespace included.
            boolean status = verifyHash(strs[1], json);
            if (!status) {
                break;
            }

            result = new HashMap<String, Object>();
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(HashMap.class, new ObjectSerializer());
            Gson gson = gsonBuilder.create();

            try {
                // result.getClass() is HashMap, so decoding goes through the ObjectSerializer
                // registered for that type.
                result = gson.fromJson(json, result.getClass());
            } catch (Exception e) {
                result = null;
                break;
            }

            try {
                // If the adapter yields anything other than an Integer here, the cast throws and
                // is ignored, and the reply is treated as a normal one.
                Integer errorCode = (Integer)result.get("error");

                if (errorCode != null && errorCode != 0) {
                    HashMap<String, Object> errorResult = new HashMap<String, Object>();
                    errorResult.put("error", errorCode);

                    if (result.containsKey("msg")) {
                        String msg = (String)result.get("msg");
                        if (msg != null && msg.length() > 0)
                            errorResult.put("msg", msg);
                    }

                    return errorResult;
                }
            } catch(Exception e) {
            }

            // rand must come back as a String whose integer value equals requestId. A non-string
            // value or unparsable text rejects the reply. Unsigned requests have requestId 0, so
            // their replies need rand "0" unless skipRandCheck is set.
            if (!skipRandCheck) {
                try {
                    String randStr = (String)result.get("rand");
                    if (randStr == null) {
                        result = null;
                        break;
                    } else {
                        Integer randInt = Integer.parseInt(randStr);
                        if (randInt != requestId) {
                            result = null;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                    break;
                }
            }
        } while (false);

        return result;
    }

    /**
     * Runs only when a network is available. It sends an unsigned GET on the worker thread with a
     * 10-second connect timeout. Any successful response sets firstRunRequestSended to true in
     * ApplicationPrefsFile; a failure leaves the flag untouched.
     */
    public void reportInstall() {
        if (isNetworkAvailable()) {
            requestUrl(getServerUrl(context) + "/install.php?android-64", 10000, 1, new RequestCallback() {
                @Override
                public void onResponse(int requestId, byte[] response) {
                    Context context = org.cocos2d.g.c.g().b();
                    SharedPreferences tmpPrefs = context.getSharedPreferences("ApplicationPrefsFile", 0);

                    SharedPreferences.Editor edit = tmpPrefs.edit();
                    edit.putBoolean("firstRunRequestSended", true);
                    edit.commit();
                }

                @Override
                public void onData(ByteArrayOutputStream accumulatedResponse) {

                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    /**
     * Sends the URL exactly as given, with no signing, no device info and no body, so the request
     * is a GET.
     */
    public void requestUrl(String urlString, int timeout, int threadOption, RequestCallback callback) {
        Request2 req = new Request2();
        req.timeout = timeout;
        req.callback = callback;

        try {
            req.url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        Log.v("request:", urlString);

        dispatch(req, threadOption);
    }

    /**
     * Any exception, including a null NetworkInfo when there is no active network, gives false.
     */
    public boolean isNetworkAvailable() {
        boolean isAvailable = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)org.cocos2d.g.c.g().b().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            isAvailable = ni.isConnectedOrConnecting();
        } catch (Exception e) {

        }
        return isAvailable;
    }

}
