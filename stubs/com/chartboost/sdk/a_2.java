/*
 * Stand-in for the Chartboost ads SDK under the build-obfuscated name the game calls
 * (com.chartboost.sdk.a_2; Chartboost is not on Maven Central). It keeps the app id and the
 * session and activity state it is told, records each call in the log, shows no ad and sends
 * nothing.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class a_2 {
    private static final String TAG = "Chartboost";
    private static a_2 instance;

    private String appId;
    private int sessions = 0;
    private Activity startedActivity;

    /** The shared instance */
    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /** onCreate: keeps the app's id; the delegate gets no calls, as no ad is shown */
    public void a(Activity activity, String appId, String appSignature, Object delegate) {
        this.appId = appId;
        Log.d(TAG, "created for app " + appId + " in " + activity);
    }

    /** Starts a session */
    public void b() {
        sessions++;
        Log.d(TAG, "session " + sessions + " of app " + appId);
    }

    /** onStart */
    public void a(Activity activity) {
        startedActivity = activity;
        Log.d(TAG, "started " + activity);
    }

    /** onResume */
    public void c(Activity activity) {
        Log.d(TAG, "resumed " + activity);
    }

    /** onStop */
    public void e(Activity activity) {
        if (startedActivity == activity) {
            startedActivity = null;
        }
        Log.d(TAG, "stopped " + activity);
    }
}
