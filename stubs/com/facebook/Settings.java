/*
 * Stand-in for the settings of the Facebook SDK 3: the install of the app is recorded once per
 * application id in the app's preferences and in the log; nothing is sent.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class Settings {
    private static final String PREFS = "com.facebook.settings";

    private Settings() {
    }

    public static void publishInstallAsync(Context context, String applicationId) {
        // Runs on the calling thread, where the SDK's publishInstallAsync works on a background
        // thread.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("installPublished:" + applicationId, false)) {
            return;
        }
        prefs.edit().putBoolean("installPublished:" + applicationId, true).commit();
        Log.d("FacebookSettings", "install of " + context.getPackageName() + " recorded for " + applicationId);
    }
}
