/*
 * Holds one static ad SDK object, created and set up in startChartboost, and passes the activity
 * to it at start, resume and stop. Each of the four methods wraps its call in a try/catch that
 * prints the stack trace, so any exception, including a NullPointerException when a lifecycle
 * method runs before startChartboost, is logged instead of thrown.
 */
package com.garsanex.android.common;

import android.app.Activity;

public class AdManager {
    //controls for
    //chartboost
    private static com.chartboost.sdk.a_2 chartboost;
    private static String appId = "YOUR_CHARTBOOST_APP_ID";
    private static String appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
    public static void startChartboost( Activity activity ) {
        try {
            chartboost = com.chartboost.sdk.a_2.a();
            chartboost.a(activity, appId, appSignature, null);
            chartboost.b();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void onActivityStart( Activity activity ) {
        try {
            chartboost.a(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void onActivityResume( Activity activity ) {
        try {
            chartboost.c(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void onActivityStop( Activity activity ) {
        try {
            chartboost.e(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
