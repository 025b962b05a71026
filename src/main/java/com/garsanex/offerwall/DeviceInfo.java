/*
 * Gathers device, locale, screen and app details into static fields once, then turns them into the
 * query string that starts every request to the offer server, signed with a hash. init stores the
 * app id, secret and guid and then builds an instance, whose constructor runs collectDeviceInfo.
 * buildRequestUrl and computeHash only read the static fields, so calling them before init gives
 * empty values and a hash over them. The static context is shared with OfferLoader, which reads it
 * to find the server address.
 */
package com.garsanex.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

final class DeviceInfo {
    /**
     * Set by the constructor and read by OfferLoader to resolve the server URL; null until init
     * runs.
     */
    static Context context = null;
    private static DeviceInfo instance = null;
    private static String androidId = "";
    private static String deviceId = "";
    private static String subscriberId = "";
    private static String deviceModel = "";
    /**
     * Computed when the class is initialized; it goes into both the flags query parameter and the
     * hash input.
     */
    private static String flags = isEmulator() ? "2" : "0";
    private static String deviceType = "";
    private static String sdkVersion = "";
    private static String country = "";
    private static String language = "";
    private static String appId = "";
    private static String appVersion = "";
    private static String secret = "";
    private static String screenDensity = "";
    private static String screenWidth = "";
    private static String screenHeight = "";
    /**
     * Raw query fragment copied from the Referrer preference and appended as is, between the
     * screen parameters and rand.
     */
    private static String referrer = "";
    private static String guid = "";

    /**
     * Fills the static fields from the package manager, Build, the default locale, secure
     * settings, telephony and the display. The outer catch swallows everything, so a failure
     * midway leaves the later fields at their empty-string defaults; buildRequestUrl then leaves
     * out the screen parameters because they are still empty.
     */
    private void collectDeviceInfo() {
        PackageManager pm = context.getPackageManager();
        int height = 0;
        int width = 0;
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;

            deviceType = "android";
            deviceModel = Build.MODEL;
            sdkVersion = Build.VERSION.SDK;
            country = Locale.getDefault().getCountry();
            language = Locale.getDefault().getLanguage();
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Telephony calls can throw SecurityException without phone-state permission; both ids
            // then fall back to "0".
            try {
                TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                deviceId = telephonyManager.getDeviceId();
                subscriberId = telephonyManager.getSubscriberId();
            } catch (Exception e) {
                deviceId = "0";
                subscriberId = "0";
            }

            // The getters can also return null, so null becomes "0" before the length checks below
            // rely on a non-null id.
            if (deviceId == null) {
                deviceId = "0";
            }

            if (subscriberId == null) {
                subscriberId = "0";
            }

            SharedPreferences preferences = context.getSharedPreferences("OfferWallPrefrences", Context.MODE_PRIVATE);
            String referrerParams = preferences.getString("Referrer", null);
            if (referrerParams != null && !referrerParams.equals("")) {
                referrer = referrerParams;
            }

            try {
                // An empty, all-zero or "0" id counts as missing and is replaced by a generated id
                // starting with EMU. The id is reused from the emuDevID preference after the first
                // run, so the device keeps the same identity across launches.
                if (deviceId.length() == 0 || deviceId.equals("000000000000000") || deviceId.equals("0")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("EMU");
                    String emuDevID = preferences.getString("emuDevID", null);
                    if (emuDevID == null || emuDevID.equals("")) {
                        // Twelve random characters are appended: Math.random()*100 gives 0..99 and
                        // number % 30 picks an index in the table, e.g. 57 gives index 27, the
                        // letter 'r'.
                        for (int i = 0; i < 12; i++) {
                            int number = (int) (Math.random() * 100);
                            String ALPHA_NUMERIC_STRING = "1234567890abcdefghijklmnopqrstuvw";
                            char ch = ALPHA_NUMERIC_STRING.charAt(number % 30);
                            sb.append(ch);
                        }
                        deviceId = sb.toString().toLowerCase();

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("emuDevID", deviceId);
                        // commit writes synchronously, so the id is stored before any request uses
                        // it.
                        editor.commit();
                    } else {
                        deviceId = emuDevID;
                    }
                }
            } catch (Exception e) {
                deviceId = "0";
            }

            // Screen values are the current display metrics in pixels plus densityDpi, kept as
            // strings.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            height = metrics.heightPixels;
            width = metrics.widthPixels;
            screenHeight = height + "";
            screenWidth = width + "";
            screenDensity = metrics.densityDpi + "";

        } catch (Exception e) {

        }

    }

    /**
     * Returns the MD5 hex of app id, version, country, android id, language, model, SDK, type,
     * flags, secret and the random number, joined with colons. Any hashing exception yields an
     * empty string, which is still sent as hash=.
     */
    private static String computeHash(long rand) {
        String result = "";

        try {
            result =
                    Md5Hasher.md5(appId + ":" + appVersion + ":" + country + ":" + androidId + ":" + language
                            + ":" + deviceModel + ":" + sdkVersion + ":" + deviceType + ":" + flags + ":" + secret + ":" + rand);
        } catch (Exception e) {
            // ignore
        }

        return result;
    }

    private static boolean isEmulator() {
        return false;
    }

    /**
     * Must run before buildRequestUrl, because creating the instance is what triggers collection;
     * a second call collects again and replaces all values.
     */
    public static void init(Context ctx, String id, String p, String g) {
        appId = id;
        secret = p;
        guid = g;
        instance = new DeviceInfo(ctx);
    }

    /**
     * Assigns the shared static context through this, then collects at once.
     */
    public DeviceInfo(Context context) {
        this.context = context;
        collectDeviceInfo();
    }

    /**
     * Fixed fields come first, then guid and the screen parameters only when present, then the
     * referrer fragment, and rand and hash last. Callers append their own parameters after hash,
     * which is why EventTracker and OfferLoader start theirs with &.
     */
    public static String buildRequestUrl() {
        int rand;
        String urlParams = "";

        urlParams += "udid=" + deviceId + "&";
        urlParams += "andID=" + androidId + "&";
        urlParams += "imsi=" + subscriberId + "&";
        urlParams += "devName=" + deviceModel + "&";
        urlParams += "devType=" + deviceType + "&";
        urlParams += "flags=" + flags + "&";
        urlParams += "os=" + sdkVersion + "&";
        urlParams += "country=" + country + "&";
        urlParams += "lang=" + language + "&";
        urlParams += "offerVer=" + "4" + "&";
        urlParams += "appId=" + appId + "&";
        urlParams += "appVer=" + appVersion;

        try {
            if (guid != null && !guid.equals("")) {
                urlParams += "&guid=" + guid;
            }
        } catch (Exception ex) {

        }

        // The block ends with a trailing &, so the next part needs no separator of its own.
        if (screenDensity.length() > 0 && screenHeight.length() > 0 && screenWidth.length() > 0) {
            urlParams += "&";
            urlParams += "scrDensity=" + screenDensity + "&";
            urlParams += "scrHeight=" + screenHeight + "&";
            urlParams += "scrWidth=" + screenWidth + "&";
        }

        // rand lies between 100000000 and 999999998, so it always has nine digits; the same value
        // is hashed and sent, so the rand parameter matches the hash input.
        rand = (int) (100000000 + Math.random() * 899999999);
        String hash = computeHash(rand);

        if (!referrer.equals("")) {
            urlParams += referrer + "&";
        }
        urlParams += "rand=" + rand + "&";
        urlParams += "hash=" + hash;

        return urlParams;
    }

}
